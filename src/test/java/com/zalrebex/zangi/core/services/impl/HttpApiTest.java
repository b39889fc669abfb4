package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import kotlin.Pair;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's server-method client (ZangiHTTPServices) against the loopback API server. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    @Test
    public void serverMethodCallsReportRefusalsAndAnUnreachableServer() throws Exception {
        AppHost.startOutsideServers();
        ZangiHTTPServices http = HttpService.getInstance();
        ServiceResult<String> pin = http.request(ServerMethod.GET_VERIFY, List.of(new Pair<>("number", "12")), String.class);
        assertFalse(pin.isOk());
        assertFalse("no SMS without a signed-in account", http.sendSms("37477500199", "hi", false).isOk());

        String base = System.getProperty(ZangiWrapper.BASE_LINK_SETTING);
        System.setProperty(ZangiWrapper.BASE_LINK_SETTING, "http://127.0.0.1:9/");
        try {
            ServiceResult<String> sms = http.sendSms("37477500199", "hi", true);
            assertFalse(sms.isOk());
            assertNotNull(sms.getMessage());
            assertNull(http.checkNumbers(List.of("37477500199"), true));
        } finally {
            System.setProperty(ZangiWrapper.BASE_LINK_SETTING, base);
        }
        assertTrue(http.checkNumbers(List.of("37477500199"), false).getBody().isEmpty());
    }
}
