// Stand-in for the Pusher Beams push notification SDK (a push service that can't be had here): it
// keeps the instance it was started with and the interests it was given, and receives nothing.
package com.pusher.pushnotifications;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class PushNotifications
{
    private static String      instanceId      = null;
    private static Set<String> deviceInterests = new LinkedHashSet<>();

    public static void start(Context context, String instanceId)
    {
        PushNotifications.instanceId = instanceId;
    }

    public static void addDeviceInterest(String interest)
    {
        deviceInterests.add(interest);
    }

    public static String getInstanceId()
    {
        return instanceId;
    }

    public static Set<String> getDeviceInterests()
    {
        return deviceInterests;
    }
}
