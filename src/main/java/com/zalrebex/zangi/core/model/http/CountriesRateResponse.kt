/*
 * Groups per-country rate items with code, rate and top strings; both lists start empty rather
 * than null.
 */
package com.zalrebex.zangi.core.model.http

import java.util.ArrayList

class CountriesRateResponse {
    var countries: ArrayList<CountriesRateResponseItem> = ArrayList()
    var code: String = ""
    var rate: String = ""
    var top: ArrayList<String> = ArrayList()
}
