/*
 * SimpleDateFormat whose two constructors fix the time zone to GMT, so formatting and parsing
 * ignore the device's default zone.
 */
package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class GmtDateFormat extends SimpleDateFormat{

    public GmtDateFormat(String pattern){
        super(pattern);
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public GmtDateFormat(String pattern, Locale locale){
        super(pattern, locale);
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}
