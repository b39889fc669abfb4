/*
 * One country's rate, description and codes, with a list of destination prices that starts empty.
 */
package com.zalrebex.zangi.core.model.http

import java.util.ArrayList

class CountryRateResponse {
    var price: ArrayList<CountryPriceItems> = ArrayList()
    var code: String = ""
    var rate: Double = 0.0
    var description: String = ""
    var countryCode: String = ""
}
