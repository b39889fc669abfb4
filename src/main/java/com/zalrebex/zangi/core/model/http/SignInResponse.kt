/*
 * Sign-in result with token, prefix, number and virtual network list; every field may be null.
 */
package com.zalrebex.zangi.core.model.http

import java.util.ArrayList

data class SignInResponse(val accessToken: String?, val prefix: String?, val number: String?,
                          val virtualNetworkList: ArrayList<VirtualNetwork>?)
