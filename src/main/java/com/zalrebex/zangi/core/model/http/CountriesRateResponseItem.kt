/*
 * Holds one country's lendline and mobile values, description and codes; unset numbers stay 0.0.
 */
package com.zalrebex.zangi.core.model.http

class CountriesRateResponseItem {
    var lendline: Double = 0.0
    var mobile: Double = 0.0
    var description: String = ""
    var phoneCode: String = ""
    var countryCode: String = ""
}
