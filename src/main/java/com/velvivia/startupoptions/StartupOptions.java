/*
 * Collects boolean options added by addStartupOption, shows them as a checkbox dialog titled Safe
 * Boot, and writes the user's choices back through VelviviaLib. The options sit in one static list
 * shared by every method and dialog listener. promptToEnable asks whether to open the list, and
 * openNativeView shows it. Accept saves every value before closeNativeView empties the list and
 * calls VelviviaLib.StartupOptionsAfterClose, while Cancel and Ignore close without saving.
 */
package com.velvivia.startupoptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;

import java.util.ArrayList;

public class StartupOptions {
    /**
     * index is the key passed to VelviviaLib.StartupOptionsSetValue, name is the checkbox label
     * and value is its checked state.
     */
    public static class StartupOptionItem {
        int index;
        CharSequence name;
        boolean value;
    }

    static ArrayList<StartupOptionItem> arrItemList = new ArrayList<>();

    public static void addStartupOption(int index,String name,boolean value)
    {
        StartupOptionItem item = new StartupOptionItem();

        item.index=index;
        item.name=name;
        item.value=value;

        arrItemList.add(item);
    }
    public static void clearStartupOptions()
    {
        arrItemList.clear();
    }
    /**
     * Runs after either dialog closes; once the list is cleared, a later openNativeView shows
     * nothing until options are added again.
     */
    public static void closeNativeView()
    {
        clearStartupOptions();
        VelviviaLib.StartupOptionsAfterClose();
    }
    /**
     * Does nothing when no options are held, so in that case no button runs and closeNativeView is
     * not called.
     */
    public static void openNativeView()
    {
        if(arrItemList != null && arrItemList.size()>0)
        {
            // Labels and initial checks are copied into arrays because setMultiChoiceItems takes
            // arrays; a null item shows as an empty unchecked row.
            final CharSequence[] itemList = new CharSequence[arrItemList.size()];
            final boolean[] itemSet = new boolean[arrItemList.size()];

            for(int i=0;i<arrItemList.size();i++)
            {
                StartupOptionItem item = arrItemList.get(i);
                if(item==null)
                {
                    itemList[i] = "";
                    itemSet[i] = false;
                }
                else
                {
                    itemList[i]=item.name;
                    itemSet[i]=item.value;
                }
            }
            // An AlertDialog has to be built and shown on the UI thread, so the work is posted
            // there from whichever thread called this.
            final Activity activity = (Activity)Interface.getContext();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    // Not cancelable, so only Accept or Cancel can dismiss it.
                    builder.setTitle("Safe Boot")
                            .setCancelable(false)
                            .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // save reads the list, so it has to come before
                                    // closeNativeView clears it.
                                    save();
                                    closeNativeView();
                                }//onclick
                            })//setPositiveButton
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    closeNativeView();
                                }//onclick
                            })//setNegativeButton
                            .setMultiChoiceItems(itemList, itemSet, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // Checkbox changes go straight into the list items, so Accept
                                    // saves what is shown; after Cancel, the changed items are
                                    // cleared without being saved.
                                    if(which>=0 && which<arrItemList.size())
                                    {
                                        arrItemList.get(which).value=isChecked;
                                    }
                                }
                            });//MultiChoiceItems
                    AlertDialog alert = builder.create();
                    alert.show();
                }//run
            });//runOnUiThread
        }//if(arrItemList != null)
    }//openNativeView
    /**
     * Enable opens the option list, and Ignore closes as if that list had been cancelled.
     */
    public static void promptToEnable(final String message)
    {
        final Activity activity = (Activity)Interface.getContext();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(message)
                        .setTitle("Safe Boot")
                        .setCancelable(false)
                        .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                openNativeView();
                            }//onclick
                        })//setPositiveButton
                        .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                closeNativeView();
                            }//onclick
                        });//setNegativeButton
                AlertDialog alert = builder.create();
                alert.show();
            }
        });//runOnUiThread
    }//promptToEnable
    /**
     * Sends each item's value keyed by its index, then commits once with StartupOptionsSave; with
     * no items nothing is sent or committed.
     */
    static void save()
    {
        if(arrItemList == null || arrItemList.size()<=0)
            return;

        for(int i=0;i<arrItemList.size();i++)
        {
            StartupOptionItem item = arrItemList.get(i);
            VelviviaLib.StartupOptionsSetValue(item.index,item.value);
        }
        VelviviaLib.StartupOptionsSave();
    }
}//class
