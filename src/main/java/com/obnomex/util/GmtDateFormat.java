package com.obnomex.util;

import j$.util.DesugarTimeZone;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A SimpleDateFormat fixed to GMT, so its output does not depend on the device time zone.
 */
public class GmtDateFormat extends SimpleDateFormat{

    public GmtDateFormat(String pattern){
        super(pattern);
        setTimeZone(DesugarTimeZone.getTimeZone("GMT"));
    }

    public GmtDateFormat(String pattern, Locale locale){
        super(pattern, locale);
        setTimeZone(DesugarTimeZone.getTimeZone("GMT"));
    }
}
