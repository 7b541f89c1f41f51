/*
 * Flat holder of string fields that describe one video file: its type, duration, date, names, ID,
 * URIs and resolution.
 */
package com.pelrifen.echoupload.model;

  public class SystemVideo
    {
        public String ContentType;
        public String Duration;
        public String FileDate;
        public String FileName;
        public String ID;
        public String URI;
        public String MediaUri;
        public String Resolution;
        public String DisplayName;
    }
