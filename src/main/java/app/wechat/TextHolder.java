/*
 * Holds one static text value read through getText; attach does nothing.
 */
package app.wechat;

import com.myapp.app.MainActivity;

public class TextHolder {

    public static String text;

    public static void attach(MainActivity activity) {
    }

    public static String getText() {
        return text;
    }

}
