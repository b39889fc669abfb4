/*
 * Runs the HTTP clients against the loopback API server. The first test signs in by storing a
 * username and an access token in settings, expects SMS sends to be refused for lack of credit or
 * of a price, and checks that the price list and single-country prices agree. The second test
 * checks refusals when nobody is signed in, and, with the base link pointed at an address the test
 * expects to be unreachable, results that report failure. Retrofit replies are gathered by Reply,
 * which polls the main looper until a response arrives.
 */
package com.zalrebex.zangi.core.services.impl;

import android.os.Looper;

import com.zalrebex.zangi.AppEngine;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.model.http.CountriesRateResponse;
import com.zalrebex.zangi.core.model.http.CountriesRateResponseItem;
import com.zalrebex.zangi.core.model.http.CountryRateResponse;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import kotlin.Pair;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The app's HTTP API clients (HTTPServices, ZangiHTTPServices) against the loopback API server. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    /**
     * The settings keys for the signed-in username and its access token; both are removed after
     * each test.
     */
    private static final String USER = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String TOKEN = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";

    /** Collects one Retrofit reply, delivered on the main thread. */
    static class Reply<T> implements Callback<T> {
        /**
         * Stays null until onResponse runs; await polls it.
         */
        Response<T> response;

        @Override
        public void onResponse(Call<T> call, Response<T> r) {
            // Each reply must be delivered on the main looper, or the assertion fails inside the
            // callback.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            response = r;
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Any transport failure fails the test with its cause attached.
            throw new AssertionError(t);
        }

        Response<T> await() throws InterruptedException {
            // Up to 200 rounds of 25 ms, about five seconds, draining the main looper each time,
            // since the callback is delivered there.
            for (int i = 0; i < 200 && response == null; i++) {
                Thread.sleep(25);
                idleMainLooper();
            }
            assertNotNull(response);
            return response;
        }
    }

    @After
    public void signOut() {
        AppEngine.getInstance().getSettingsService().remove(USER);
        AppEngine.getInstance().getSettingsService().remove(TOKEN);
        HTTPServices.INSTANCE.refresh();
    }

    @Test
    public void smsIsRefusedByTheCreditTheServerHoldsAndPricesComeFromItsTable() throws Exception {
        // The access token issued for this number is stored with it, so the client sends requests
        // as that signed-in user.
        String token = AppHost.accessToken("12015550146");
        AppEngine.getInstance().getSettingsService().putString(USER, "12015550146");
        AppEngine.getInstance().getSettingsService().putString(TOKEN, token);
        ZangiHTTPServices http = HttpService.getInstance();
        ServiceResult<String> sms = http.sendSms("+37477500199", "hi", false);
        assertFalse(sms.isOk());
        // The refusal reason comes back as the result's message, not as an exception.
        assertEquals("Not enough credit", sms.getMessage());
        // A destination without a price entry gives a different refusal message.
        assertEquals("No price for the destination", http.sendSms("+80012345678", "hi", false).getMessage());

        Reply<RequestResponse<CountriesRateResponse>> list = new Reply<>();
        HTTPServices.INSTANCE.requestCountriesPriceList("EUR", list);
        CountriesRateResponse prices = list.await().body().getResult();
        assertEquals("EUR", prices.getCode());
        Reply<RequestResponse<CountryRateResponse>> am = new Reply<>();
        HTTPServices.INSTANCE.requestCountryPrice("EUR", "AM", am);
        CountryRateResponse armenia = am.await().body().getResult();
        assertEquals("Armenia", armenia.getDescription());
        for (CountriesRateResponseItem country : prices.getCountries()) {
            if (country.getCountryCode().equals("AM")) {
                // Armenia's mobile price in the list must equal the second price entry of the
                // single-country reply exactly, with a delta of 0.
                assertEquals(country.getMobile(), armenia.getPrice().get(1).getPrice(), 0);
            }
        }
        Reply<RequestResponse<CountryRateResponse>> us = new Reply<>();
        HTTPServices.INSTANCE.requestCountryPrice("USD", "US", us);
        // The first price entry for US carries the code "1".
        assertEquals("1", us.await().body().getResult().getPrice().get(0).getCode());
        Reply<RequestResponse<CountryRateResponse>> unknown = new Reply<>();
        HTTPServices.INSTANCE.requestCountryPrice("USD", "ZZ", unknown);
        // An unknown country code still gives a delivered reply, with the body's error flag set
        // instead of onFailure being called.
        assertTrue(unknown.await().body().getError());
    }

    @Test
    public void serverMethodCallsReportRefusalsAndAnUnreachableServer() throws Exception {
        AppHost.startOutsideServers();
        ZangiHTTPServices http = HttpService.getInstance();
        // A number that is too short is refused.
        ServiceResult<String> pin = http.request(ServerMethod.GET_VERIFY, List.of(new Pair<>("number", "12")), String.class);
        assertFalse(pin.isOk());
        assertFalse("no SMS without a signed-in account", http.sendSms("37477500199", "hi", false).isOk());

        // The saved base link is restored in finally, so the rest of this test and later ones
        // reach the real stub server again.
        String base = System.getProperty(ZangiWrapper.BASE_LINK_SETTING);
        System.setProperty(ZangiWrapper.BASE_LINK_SETTING, "http://127.0.0.1:9/");
        try {
            ServiceResult<String> sms = http.sendSms("37477500199", "hi", true);
            assertFalse(sms.isOk());
            assertNotNull(sms.getMessage());
            // With the server unreachable, checkNumbers called with true gives null.
            assertNull(http.checkNumbers(List.of("37477500199"), true));
        } finally {
            System.setProperty(ZangiWrapper.BASE_LINK_SETTING, base);
        }
        // With the link restored and false passed, the reply is ok but holds no entries.
        assertTrue(http.checkNumbers(List.of("37477500199"), false).getBody().isEmpty());
    }
}
