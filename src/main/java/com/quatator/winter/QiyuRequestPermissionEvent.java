/*
 * Handles permission events delivered through the UnicornEventBase interface. onEvent shows a
 * toast or a confirmation dialog before a permission request, and onDenyEvent reacts to a refusal.
 * A denial count, stored through YSSDK under the preference key "storage_permission", works with
 * the system rationale flag to decide whether the user is offered the app's settings page. Both
 * handlers log exceptions instead of throwing them.
 */
package com.quatator.winter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;
import com.unity3d.player.R;
import com.quatator.yssdk.YSSDK;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class QiyuRequestPermissionEvent implements UnicornEventBase<RequestPermissionEventEntry> {
    /**
     * Used only for the toast in the scenes-type-10 branch; every other message uses the context
     * passed with each event.
     */
    private Context mApplicationContext;
    /**
     * Several permissions share one label, so they collapse into a single entry when the labels
     * are joined.
     */
    private Map<String, String> permissionLabelMap = new HashMap<>();

    public QiyuRequestPermissionEvent(Context context) {
        mApplicationContext = context;
        permissionLabelMap.put("android.permission.RECORD_AUDIO", "麦克风");
        permissionLabelMap.put("android.permission.CAMERA", "相机");
        permissionLabelMap.put("android.permission.READ_EXTERNAL_STORAGE", "存储");
        permissionLabelMap.put("android.permission.WRITE_EXTERNAL_STORAGE", "存储");
        permissionLabelMap.put("android.permission.READ_MEDIA_AUDIO", "多媒体文件");
        permissionLabelMap.put("android.permission.READ_MEDIA_IMAGES", "多媒体文件");
        permissionLabelMap.put("android.permission.READ_MEDIA_VIDEO", "多媒体文件");
        permissionLabelMap.put("android.permission.POST_NOTIFICATIONS", "通知栏权限");
    }

    /**
     * Joins the distinct labels of the given permissions with "、", skipping permissions that have
     * no label. A null, empty or wholly unlabelled list gives "". For example, RECORD_AUDIO plus
     * both storage permissions yield two labels; HashSet order decides which comes first, so the
     * order is not fixed.
     */
    private String transToPermissionStr(List<String> permissionList) {
        if (permissionList == null || permissionList.size() == 0)
            return "";
        HashSet<String> permissionSet = new HashSet<>();
        for (int i = 0; i < permissionList.size(); i++) {
            if (!TextUtils.isEmpty(permissionLabelMap.get(permissionList.get(i))))
                permissionSet.add(permissionLabelMap.get(permissionList.get(i)));
        }
        if (permissionSet.isEmpty())
            return "";
        StringBuilder permissionStr = new StringBuilder();
        for (String perStr : permissionSet) {
            permissionStr.append(perStr);
            permissionStr.append("、");
        }
        // Removes the separator appended after the last label; the set is non-empty here, so there
        // is always one to remove.
        if(permissionStr.length() > 0)
            permissionStr.deleteCharAt(permissionStr.length() - 1);
        return permissionStr.toString();
    }

    @Override
    public void onEvent(final RequestPermissionEventEntry requestPermissionEventEntry, final Context context,
                        final EventCallback<RequestPermissionEventEntry> callback) {
        try {
            // A finishing activity gets no dialog or toast and the callback is not called. This
            // holds whether the activity is passed directly or is the base context of a
            // ContextWrapper.
            if (context instanceof Activity) {
                if (((Activity)context).isFinishing()) {
                    return;
                }
            } else if ((context instanceof ContextWrapper) && ((ContextWrapper) context).getBaseContext() instanceof Activity
                    && ((Activity)((ContextWrapper) context).getBaseContext()).isFinishing()) {
                return;
            }
            // Scenes type 10 only shows a toast and never calls the callback; every other type
            // asks for confirmation first.
            if (requestPermissionEventEntry.getScenesType() == 10) {
                String notificationPermission = context.getString(R.string.notification_bar_permission);
                Toast.makeText(mApplicationContext, notificationPermission, Toast.LENGTH_SHORT).show();
            }
            else {
                String storage_permission = context.getString(R.string.storage_permission);

                new AlertDialog.Builder(context)
                        .setMessage(storage_permission)
                        .setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button reports success through the callback;
                                // cancel just shows the refusal toast.
                                callback.onProcessEventSuccess(requestPermissionEventEntry);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String refuseAuth = context.getString(R.string.reject_storage_permission);

                                Toast.makeText(context, refuseAuth, Toast.LENGTH_SHORT).show();
                            }
                        }).create().show();
            }
        } catch (Exception e) {
            Log.e("winteros", "RequestPermissionEventEntry exception:" + e.toString());
        }
    }

    @Override
    public boolean onDenyEvent(Context context, RequestPermissionEventEntry requestPermissionEventEntry) {
        Log.e("winteros", "onDenyEvent requestPermissionEventEntry!!!!!!!!!");
        try {
            // The context is cast to Activity below, so a non-activity context lands in the catch
            // block. A null permission list also ends there.
            List<String> permissionList = requestPermissionEventEntry.getPermissionList();
            if (permissionList.size() <= 0)
                return true;

            boolean shouldShow = ((Activity)context).shouldShowRequestPermissionRationale(permissionList.get(0));
            Log.e("winteros", String.format("RequestPermissionEventEntry name:%s shouldShowRequestPermissionRationale:%s", permissionList.get(0), shouldShow));

            // Denial counter kept in preferences
            String checkNumString = YSSDK.getInstance().getPreferences("storage_permission");
            // With no stored count this is the first recorded denial. The count is set to 1 and
            // only the refusal toast is shown, whatever the rationale flag says.
            if (checkNumString == null || checkNumString.isEmpty()) {
                YSSDK.getInstance().setPreferences("storage_permission", String.valueOf(1));

                String refuseMessage = context.getString(R.string.reject_storage_permission);
                Toast.makeText(context, refuseMessage, Toast.LENGTH_SHORT).show();
                return true;
            }
            // A non-numeric stored value makes parseInt throw; that is logged and the count is
            // left unchanged. The count is bumped before the check, so checkNum holds earlier
            // denials. On the fourth denial it reads 3 and the settings dialog appears, as it also
            // does earlier whenever shouldShow is false.
            int checkNum = Integer.parseInt(checkNumString);
            YSSDK.getInstance().setPreferences("storage_permission", String.valueOf(checkNum + 1));

            Log.e("winteros", "onDenyEvent checkNum:" + checkNum);
            // After repeated denials, or once the system stops asking, send the user to the app settings
            if (checkNum >= 3 || !shouldShow) {
                String offPermission = context.getString(R.string.no_storage_permission);

                new AlertDialog.Builder(context)
                        .setMessage(offPermission)
                        .setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system details screen for this package so the user can
                                // grant the permission manually; the cancel button does nothing.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                context.startActivity(intent);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            } else {
                String refuseMessage = context.getString(R.string.reject_storage_permission);
                Toast.makeText(context, refuseMessage, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("winteros", "onDenyEvent exception:" + e.toString());
        }
        // Returned on every path after the early exits, including after a caught exception.
        return true;
    }
}
