/*
 * Lets the user pick a notification sound from the names RingtonePlayer provides and plays each
 * choice as it is tapped. The constructor shows the dialog straight away, so creating an instance
 * is the whole call. The current key is mapped to a list position so that entry is preselected.
 * Each tap maps the tapped name back to a key by a case-insensitive name match and plays that
 * sound. OK reports the last tapped key, the default button reports -1, and both stop playback.
 */
package de.weldetia.stashcat.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.controller.RingtonePlayer;

import java.util.Map;

public class SoundPickerDialog
{
    private Context context;
    private RingtonePlayer soundPrefs;
    /**
     * Starts as the key passed in and changes with every tap, so pressing OK without tapping
     * returns the original key.
     */
    private int selectedKey;

    public SoundPickerDialog(Context context, int currentKey, SoundSelectListener listener)
    {
        this.context = context;
        this.soundPrefs = new RingtonePlayer(context);
        show(currentKey, listener);
    }

    /**
     * Returns the first key whose name matches value ignoring case, or -1 when none matches. If
     * names are duplicated, which key is returned depends on the map's iteration order.
     */
    private int findKey(Map<Integer, String> map, String value)
    {
        for (Integer key : map.keySet())
        {
            if (map.get(key).equalsIgnoreCase(value))
                return key;
        }
        return -1;
    }

    /**
     * Linear, case-insensitive search that returns the position of the first match, or -1 when
     * nothing matches.
     */
    private int indexOf(String[] array, String value)
    {
        int i = 0;
        for (String sound : array)
        {
            if (sound.equalsIgnoreCase(value))
                return i;
            i++;
        }
        return -1;
    }

    private void show(int currentKey, SoundSelectListener listener)
    {
        selectedKey = currentKey;
        final Map<Integer, String> sounds = soundPrefs.getRingtoneNames();

        final String[] names = new String[sounds.size()];
        // names follows the order of the map's values, and the list shows the names in that order.
        sounds.values().toArray(names);

        // A checked item of -1 preselects no row. For example, names {"Bell","Chime"} with
        // currentKey mapping to "Chime" gives index 1. A key missing from the map yields a null
        // name, which matches nothing, so index stays -1.
        int index = -1;
        if (currentKey != -1)
        {
            final String soundName = sounds.get(currentKey);
            index = indexOf(names, soundName);
        }

        new AlertDialog.Builder(context).setTitle(context.getString(R.string.noti_sound))
                .setSingleChoiceItems(names, index, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The key is found by name rather than by position, because the map has no
                        // lookup by position.
                        selectedKey = findKey(sounds, names[which]);
                        soundPrefs.play(selectedKey);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        soundPrefs.stop();
                    }
                })
                .setNeutralButton(context.getString(R.string.default_sound), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Here -1 stands for the default sound; it is the same value that
                        // preselects no row.
                        listener.onSoundSelected(-1);
                        soundPrefs.stop();
                    }
                })
                .setNegativeButton(context.getString(R.string.abort), null)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        listener.onSoundSelected(selectedKey);
                        soundPrefs.stop();
                    }
                })
                .create()
                .show();
    }

    public interface SoundSelectListener
    {
        void onSoundSelected(int soundId);
    }

}
