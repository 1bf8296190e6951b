/*
 * Converts dp to pixels by the screen density, rounding non-negative results to the nearest pixel.
 */
package tool.osadiw.rule.util;

import android.content.Context;

public class Utils {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
