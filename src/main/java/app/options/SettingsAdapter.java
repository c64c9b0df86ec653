/*
 * Builds the ordered list of settings rows for a list view and maps the user's choices back to
 * stored preferences. The constructor collects each row as a key/title pair with its list of value
 * strings in a LinkedHashMap, whose insertion order becomes the row order in entries. getView and
 * getSavedIndex read the stored choice index from Prefs under the row key, while selectValue
 * writes it back and returns the text to show. Rows whose list has one value or none are shown
 * without arrows, and selectValue stores nothing for them.
 */
package app.options;

import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.stream.Prefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import ixnolix.app.R;
import ixnolix.app.common.App;

public class SettingsAdapter extends BaseAdapter {
    /**
     * Each element is a Map.Entry whose key is a Pair of preference key and row title and whose
     * value is an ArrayList<String> of choices; every method takes an index into this list as the
     * row position.
     */
    private ArrayList entries = new ArrayList<>();

    /**
     * modes may be null, and modeIds decides which display modes become refresh rate choices.
     */
    public SettingsAdapter(Display.Mode[] modes, ArrayList modeIds) {
        // The buffer loop runs from 0 up to and including this count, which gives 51 choices.
        int default_values_count = 50;
        String buffer_value_string = "";

        ArrayList<String> bufferValue = new ArrayList<>();

        ArrayList<String> zapValue = new ArrayList<>();

        ArrayList<String> rfValue = new ArrayList<>();

        ArrayList<String> audioTypeValue = new ArrayList<>();

        ArrayList<String> tunneledPlaybackValue = new ArrayList<>();

        ArrayList<String> lrButtonsInChListValue = new ArrayList<>();

        ArrayList<String> ffrwButtonsValue = new ArrayList<>();

        ArrayList<String> menuButtonValue = new ArrayList<>();

        ArrayList<String> autoStartValue = new ArrayList<>();

        ArrayList<String> macLockValue = new ArrayList<>();

        ArrayList<String> privacyPolicyValue = new ArrayList<>();

        ArrayList<String> infoMenuValue = new ArrayList<>();

        ArrayList<String> restartValue = new ArrayList<>();

        LinkedHashMap<Object, Object> settings = new LinkedHashMap<>();
        Pair<String, String> pair = Pair.create("bufferSize", "Buffer Size");
        for (int i = 0; i <= default_values_count; i++) {
            // Index i stands for i × 500 ms, so index 5 is "2500 ms" and index 50 is "25000 ms";
            // getSavedIndex relies on this 500 ms step.
            buffer_value_string = String.valueOf(i * 500) + " ms";
            bufferValue.add(i, buffer_value_string);
        }

        settings.put(pair, bufferValue);
        pair = Pair.create("zapType", "Zapping Type");

        zapValue.addAll(Arrays.asList("Black Screen", "Freeze Screen"));

        settings.put(pair, zapValue);
        pair = Pair.create("frameRate", "Display Refresh Rate");

        boolean isOldMarshmallow = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        // This row is added only on API M or later, or with extraPlayerOptions, and only with more
        // than one mode. When it is left out, every later row moves up one position, so look rows
        // up by key through getKey.
        if ((!isOldMarshmallow || App.extraPlayerOptions) && modes != null && modes.length > 1) {
            // These two choices are fixed, so the rate of the first listed mode sits at index 2.
            rfValue.addAll(Arrays.asList("Default", "Auto"));
            for (int i = 0; i < modes.length; i++) {
                // Only modes whose id is in modeIds get a choice, and String.valueOf on the float
                // rate gives text such as "60.0 Hz".
                if (modeIds.contains(modes[i].getModeId()))
                    rfValue.add(String.valueOf(modes[i].getRefreshRate()) + " Hz");
            }
            settings.put(pair, rfValue);
        }
        pair = Pair.create("preferExtensions", "Audio Decoder Fix");

        audioTypeValue.addAll(Arrays.asList("Off", "On"));

        settings.put(pair, audioTypeValue);
        pair = Pair.create("tunnelingMode", "Tunneled Playback");

        tunneledPlaybackValue.addAll(Arrays.asList("Off", "On"));

        settings.put(pair, tunneledPlaybackValue);
        pair = Pair.create("lrButtonsInMenu", "L/R Buttons in Ch List");

        lrButtonsInChListValue.addAll(Arrays.asList("Quick Scroll", "Change Groups"));

        settings.put(pair, lrButtonsInChListValue);
        pair = Pair.create("ffrwButtonsInMenu", "FF/RW Buttons Control");

        // Like the refresh rate row, this row and the menu button row below are optional and shift
        // every later row.
        if (App.extraPlayerOptions) {

            ffrwButtonsValue.addAll(Arrays.asList("Video Options", "Volume"));

            settings.put(pair, ffrwButtonsValue);
        }

        if (Prefs.fileExists("menuButton") || App.showMenuButtonOption) {
            pair = Pair.create("menuButton", "|Menu| Button");

            menuButtonValue.addAll(Arrays.asList("Disabled", "Enabled"));

            settings.put(pair, menuButtonValue);
        }

        pair = Pair.create("plistRefresh", "Reload Playlist On Start");

        // The list from App goes into the map as the same object, not as a copy.
        ArrayList<String> plistRefreshValue = App.plistRefreshOptions;

        settings.put(pair, plistRefreshValue);
        pair = Pair.create("autoStart", "Autostart On Boot");

        autoStartValue.addAll(Arrays.asList("Off", "On"));

        settings.put(pair, autoStartValue);
        pair = Pair.create("macLock", "Lock Device ID");

        // The row carries a single value, so it shows the lock state as plain text and selectValue
        // never stores an index for it.
        String MAC_ID_STATUS = "Off";
        if (Prefs.fileExists("macIsLocked")) {
            MAC_ID_STATUS = "On";
        }
        try {
            macLockValue.add(0, MAC_ID_STATUS);

        } catch (NumberFormatException ignore) {
        }

        settings.put(pair, macLockValue);
        // This row and the next have empty value lists, so getView shows only their titles.
        pair = Pair.create("privacyPolicy", "Privacy Policy");

        settings.put(pair, privacyPolicyValue);
        pair = Pair.create("infoMenu", "Device Info / Help");

        settings.put(pair, infoMenuValue);

        pair = Pair.create("appRestart", "Reload Playlist");

        // plistTime holds seconds, which are multiplied by 1000 for Date; if it is missing or not
        // a number, the list stays empty and the row shows only its title.
        if (!Prefs.readFile("plistTime").isEmpty()) {
            try {
                long lastRefreshTime = Long.valueOf(Prefs.readFile("plistTime")) * 1000;
                Date refreshDate = new Date(lastRefreshTime);
                // Formats month/day and 24-hour time in the default locale and time zone.
                SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MM/dd HH:mm");
                String formattedDateString = SIMPLE_DATE_FORMAT.format(refreshDate);
                restartValue.add(0, formattedDateString);
            } catch (NumberFormatException ignore) {
            }
        }
        settings.put(pair, restartValue);
        // entrySet keeps insertion order, so the row positions follow the order of the put calls
        // above.
        entries.addAll(settings.entrySet());
    }

    @Override
    public Map.Entry getItem(int index) {
        // index must lie between 0 and getCount() - 1, because ArrayList.get throws otherwise.
        return (Map.Entry) entries.get(index);
    }

    public String getKey(int index) {
        // Returns the preference key, the first element of the Pair, not the title shown in the
        // row.
        return ((Pair) (((Map.Entry) entries.get(index)).getKey())).first.toString();
    }

    /**
     * valueIndex must be a valid index into that row's list, so calling this on a row with no
     * values throws IndexOutOfBoundsException before anything is stored.
     */
    public String selectValue(int index, int valueIndex) {
        Map.Entry<Pair<String, String>, ArrayList<String>> selectedItem = (Map.Entry<Pair<String, String>, ArrayList<String>>) entries.get(index);
        String listKey = selectedItem.getKey().first.toString();
        String listValue = selectedItem.getValue().get(valueIndex).toString();
        int valuesCount = selectedItem.getValue().size();
        // indexOf == 0 means the text starts with "2500 ms"; "25000 ms" does not match because its
        // fifth character is a 0, not a space.
        if (listKey.contains("bufferSize") && listValue.indexOf("2500 ms") == 0)
            listValue = "Default";
        // The index is written, not the text, so a buffer choice of 3000 ms is saved as "6".
        if (valuesCount > 1) Prefs.writeFile(listKey, String.valueOf(valueIndex));
        if (listKey.contains("menuButton")) {
            // Only index 1, "Enabled", turns the flag on; any other index clears it.
            App.menuButtonEnabled = valueIndex == 1;
        }
        return listValue;
    }

    public Integer getValueCount(int index) {
        // For example, 51 for the buffer row and 0 for the privacy and info rows.
        return ((ArrayList) ((Map.Entry) entries.get(index)).getValue()).size();
    }

    //SELECT SAVED INDEX FROM LIST ITEMS
    public Integer getSavedIndex(int index) {
        Map.Entry<Pair<String, String>, ArrayList<String>> selectedItem = (Map.Entry<Pair<String, String>, ArrayList<String>>) entries.get(index);
        String optionKey = selectedItem.getKey().first.toString();
        // When nothing is stored, the row key decides which default applies; other rows default to
        // 0.
        int savedIndex = 0;

        String storedIndex = Prefs.readFile(optionKey);
        if (!storedIndex.isEmpty()) {
            try {
                // Values below 500 are used as list indexes as they stand, so "6" gives 6.
                if (Integer.parseInt(storedIndex) < 500) {
                    savedIndex = Integer.parseInt(storedIndex);
                } else {
                    // values of 500 and more are milliseconds, one step per 500 ms
                    savedIndex = Integer.parseInt(storedIndex);
                    // Integer division drops the remainder, so "3000" gives 6 and "2750" gives 5.
                    savedIndex = savedIndex / 500;
                }
            } catch (NumberFormatException ignore) {
            }
        } else if (optionKey.equals("plistRefresh")) {
            // The same default getView shows: the third value from the end.
            savedIndex = selectedItem.getValue().size() - 3;
        } else if (optionKey.equals("bufferSize")) {
            savedIndex = 5;
        }

        // If parsing fails, the result stays 0.
        return savedIndex;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_contents, parent, false);
            holder = new SettingsViewHolder();
            holder.title = convertView.findViewById(R.id.settingsLabel);
            holder.value = convertView.findViewById(R.id.settingsValue);
            holder.leftArrow = convertView.findViewById(R.id.prefImgLeft);
            holder.rightArrow = convertView.findViewById(R.id.prefImgRight);
            convertView.setTag(holder);
        } else {
            holder = (SettingsViewHolder) convertView.getTag();
        }

        Map.Entry item = getItem(position);
        String optionKey = ((Pair<String, String>) (item.getKey())).first.toString();
        String optionTitle = ((Pair<String, String>) (item.getKey())).second.toString();
        holder.title.setText(optionTitle);
        // A reused view starts without the value and arrows of the row it showed before.
        holder.value.setVisibility(View.INVISIBLE);
        holder.leftArrow.setVisibility(View.INVISIBLE);
        holder.rightArrow.setVisibility(View.INVISIBLE);

        // An empty list leaves the value hidden, so only the title shows.
        if (!((ArrayList) item.getValue()).isEmpty()) {
            if (((ArrayList) item.getValue()).size() > 1) {
                int settingsIndex = 0;

                String storedIndex = Prefs.readFile(optionKey);
                if (!storedIndex.isEmpty()) {
                    try {
                        // The stored number is used directly as the list index.
                        settingsIndex = Integer.parseInt(storedIndex);
                    } catch (NumberFormatException ignored) {
                    }
                } else if (optionKey.equals("plistRefresh")) {
                    // The same default as in getSavedIndex: with five choices this is index 2.
                    settingsIndex = ((ArrayList) item.getValue()).size() - 3;
                } else if (optionKey.equals("bufferSize")) {
                    settingsIndex = 5;
                }
                String storedValue;
                try {
                    storedValue = ((ArrayList) item.getValue()).get(settingsIndex).toString();
                } catch (IndexOutOfBoundsException ignore) {
                    // A stored index outside the list falls back to the first choice instead of
                    // failing.
                    storedValue = ((ArrayList) item.getValue()).get(0).toString();
                }

                switch (optionKey) {
                    case "bufferSize":
                        // Index 5, the 2500 ms default, is shown as "Default", the same text that
                        // selectValue returns.
                        if (storedValue.indexOf("2500 ms") == 0) storedValue = "Default";
                        holder.value.setText(storedValue);
                        break;
                    default:
                        holder.value.setText(storedValue);
                }
                // Arrows appear only on rows with more than one choice.
                holder.leftArrow.setVisibility(View.VISIBLE);
                holder.rightArrow.setVisibility(View.VISIBLE);

            } else {
                // A single-value row, such as the lock state or the last reload time, shows its
                // value without arrows.
                String onlyValue = ((ArrayList) item.getValue()).get(0).toString();
                holder.value.setText(onlyValue);
            }
            holder.value.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Stored in each row view's tag so that getView reaches the four child views without searching
     * again.
     */
    private static class SettingsViewHolder {
        TextView title;
        TextView value;
        ImageView leftArrow;
        ImageView rightArrow;

    }

}
