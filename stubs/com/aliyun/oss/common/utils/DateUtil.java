// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP date handling, e.g. "Wed, 21 Oct 2015 07:28:00 GMT".
 */
public class DateUtil {

    private static final String RFC822_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    public static Date parseRfc822Date(String dateString) throws ParseException {
        if (dateString == null) {
            throw new ParseException("null date", 0);
        }
        return rfc822Format().parse(dateString.trim());
    }

    private static SimpleDateFormat rfc822Format() {
        // A new format each time, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(RFC822_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
