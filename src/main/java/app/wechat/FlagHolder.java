/*
 * Static on/off switch that gates the alias and tag calls. While enabled is false, each call
 * returns false or 0; when it is true, setTags returns 1 and both alias calls still return false.
 */
package app.wechat;

import com.myapp.app.MainActivity;

public class FlagHolder {

    public static boolean enabled;

    public static void attach(MainActivity activity) {
    }

    public static boolean getEnabled() {
        return enabled;
    }

    public static boolean unBindAlias(String alias) {
        if(!FlagHolder.getEnabled()) {
            return false;
        }

        return false;
    }

    public static int setTags(String[] tags) {
        if(!FlagHolder.getEnabled()) {
            return 0;
        }

        return 1;
    }

    public static boolean bindAlias(String alias) {
        if(!FlagHolder.getEnabled()) {
            return false;
        }

        return false;
    }
}
