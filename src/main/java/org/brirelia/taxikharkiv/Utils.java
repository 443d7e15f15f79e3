package org.brirelia.taxikharkiv;

import android.content.Context;
import android.text.Html;

import java.util.HashMap;
import java.util.Iterator;

public class Utils {
    /*
* Метод проверяет, есть ли в result значение, совпадающее с value
*/
    public static boolean isContain(HashMap<String, CharSequence> result, String value) {
        // Compares map values, not keys, in a linear scan. A null value throws.
        Iterator<String> keyIterator = result.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            CharSequence valueMap = result.get(key);
            if (valueMap.toString().equals(value)) return true;
        }
        return false;
    }

    /*
* Метод подставляет value в строку R.string.history_msg и разбирает результат как HTML
*/
    public static CharSequence makeBoldText(Context context, CharSequence value) {
        // history_msg must hold one format specifier. Markup inside value is parsed as HTML too.
        String text = String.format(context.getResources().getString(R.string.history_msg), value);
        return Html.fromHtml(text);
    }
}
