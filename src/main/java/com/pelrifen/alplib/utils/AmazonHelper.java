/*
 * Turns a region name string into an AWS SDK Regions value. The string is first parsed as an
 * AwsRegion constant by its exact name, then mapped through a switch to the matching SDK constant.
 */
package com.pelrifen.alplib.utils;

import com.amazonaws.regions.Regions;

public class AmazonHelper {
    /**
     * valueOf needs the exact constant name, such as "UsWest2". Other spellings like "us-west-2"
     * throw IllegalArgumentException, and null throws NullPointerException.
     */
    private static AwsRegion getRegionFromString(String region) {
        return AwsRegion.valueOf(region);
    }

    /**
     * Example: "EuCentral1" parses to AwsRegion.EuCentral1, which the switch maps to
     * Regions.EU_CENTRAL_1.
     */
    public static Regions getAmazonRegion(String region) {
        switch (getRegionFromString(region)) {
            case UsEast1:
                return Regions.US_EAST_1;
            case UsWest1:
                return Regions.US_WEST_1;
            case UsWest2:
                return Regions.US_WEST_2;
            case EuWest1:
                return Regions.EU_WEST_1;
            case EuCentral1:
                return Regions.EU_CENTRAL_1;
            case ApSoutheast1:
                return Regions.AP_SOUTHEAST_1;
            case ApNortheast1:
                return Regions.AP_NORTHEAST_1;
            case ApSoutheast2:
                return Regions.AP_SOUTHEAST_2;
            case SaEast1:
                return Regions.SA_EAST_1;
            case CnNorth1:
                return Regions.CN_NORTH_1;
            case CaCentral1:
                return Regions.CA_CENTRAL_1;
            // Every current AwsRegion constant has its own case, so no parsed value reaches this
            // branch today. It only comes into play for a constant added without a case.
            default:
                return Regions.DEFAULT_REGION;
        }

    }

    public enum AwsRegion {
        UsEast1, // 01 - N Virginia (US Standard Region)
        UsWest1, // 02 - N California
        UsWest2, // 03 - Oregon
        EuWest1, // 04 - Ireland
        EuCentral1, // 05 - Frankfurt
        ApSoutheast1, // 06 - Singapore
        ApNortheast1, // 07 - Tokyo
        ApSoutheast2, // 08 - Sydney
        SaEast1, // 09 - Sao Paulo
        CnNorth1, // 10 - Beijing
        CaCentral1, // 11 - Canada
    }
}
