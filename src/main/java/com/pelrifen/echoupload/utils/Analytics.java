/*
 * Turns the current network type and the session's institution and role into category, name and
 * value triples. Each triple goes through sendAnalyticData, which writes it as one line to the
 * application's API logger.
 */
package com.pelrifen.echoupload.utils;

import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class Analytics {
    /**
     * Wifi is checked first, so a device with both wifi and mobile reports wifi. With neither
     * connected, no event is sent.
     */
    public static void sendAnalyticsConnectivity(ApplicationContext appContext, String eventCategory){
        if(Connectivity.isConnectedWifi(appContext)){
            sendAnalyticData(eventCategory, "network_type", "wifi");
        }else if(Connectivity.isConnectedMobile(appContext) && Connectivity.isConnectedFast(appContext)){
            sendAnalyticData(eventCategory, "network_type", "fast_mobile");
        }else if(Connectivity.isConnectedMobile(appContext) && !Connectivity.isConnectedFast(appContext)){
            sendAnalyticData(eventCategory, "network_type", "slow_mobile");
        }
    }

    public static void sendAnalyticsSession(){
        sendAnalyticData("institution_session", "institution", ApplicationContext.AlpInstitutionId);
        String userRole = ApplicationContext.AlpUserRole.name();
        sendAnalyticData("role_session", "role", userRole);
    }

    /**
     * Joins the three values with commas after an "Analytics Sent: " prefix, for example
     * "role_session, role, " plus the role's enum name.
     */
    public static void sendAnalyticData(String eventCategory, String eventName, String eventValue){
        ApplicationContext.ApiLogger.logString("Analytics Sent: " + eventCategory + ", " + eventName + ", " + eventValue);
    }
}
