/*
 * One destination's price with its code; price stays 0.0 when unset.
 */
package com.zalrebex.zangi.core.model.http

class CountryPriceItems {
    var code: String = ""
    var destination: String = ""
    var price: Double = 0.0
}
