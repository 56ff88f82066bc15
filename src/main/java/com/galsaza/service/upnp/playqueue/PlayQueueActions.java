/*
 * Wraps the speaker's PlayQueue service actions. Each public method names an action and lists its
 * inputs as name/value pairs, and the private run turns these into an ordered map and hands it to
 * UpnpActionRunner.run with the play queue service of the given device. Unlike the AVTransport and
 * RenderingControl actions, these carry no InstanceID. Numeric arguments are turned into decimal
 * text before sending, and the callback gets the outputs as text or the failure, as the runner
 * reports them.
 */
package com.galsaza.service.upnp.playqueue;

import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.jupnp.model.meta.Device;

/**
 * The speaker's PlayQueue actions: create, replace, back up and delete queues, append and remove
 * tracks, play from an index, loop mode and queue policy, browse stored queues, and the speaker's
 * key/value store.
 */
public class PlayQueueActions {

    /**
     * Pairs are read two at a time, so the varargs must alternate name then value, and a trailing
     * name without a value is dropped by UpnpActionRunner.inputs. A device without the play queue
     * service fails at once through the callback.
     */
    private static void run(Device device, String action, ServiceCallback callback, Object... inputs) {
        UpnpActionRunner.run(UpnpActionRunner.playQueue(device), action, UpnpActionRunner.inputs(inputs), callback);
    }

    public static void createQueue(String queueContext, Device device, ServiceCallback callback) {
        run(device, "CreateQueue", callback, "QueueContext", queueContext);
    }

    public static void replaceQueue(String queueContext, Device device, ServiceCallback callback) {
        run(device, "ReplaceQueue", callback, "QueueContext", queueContext);
    }

    public static void backUpQueue(String queueContext, Device device, ServiceCallback callback) {
        run(device, "BackUpQueue", callback, "QueueContext", queueContext);
    }

    public static void deleteQueue(String queueName, Device device, ServiceCallback callback) {
        run(device, "DeleteQueue", callback, "QueueName", queueName);
    }

    public static void appendTracks(String queueContext, Device device, ServiceCallback callback) {
        run(device, "AppendTracksInQueue", callback, "QueueContext", queueContext);
    }

    /** Appends the tracks at start, count of them. */
    public static void appendTracksEx(String queueContext, int start, int count, Device device, ServiceCallback callback) {
        // The count goes in the Direction input and start goes in StartIndex, so
        // appendTracksEx(ctx, 5, 10, ...) sends Direction "10" and StartIndex "5".
        run(device, "AppendTracksInQueueEx", callback, "QueueContext", queueContext,
                "Direction", String.valueOf(count), "StartIndex", String.valueOf(start));
    }

    public static void appendTracksWithContext(Device device, String queueContext, String extra, ServiceCallback callback) {
        // Uses the same action as appendTracksEx, but passes extra straight through as Direction
        // and sends no StartIndex.
        run(device, "AppendTracksInQueueEx", callback, "QueueContext", queueContext, "Direction", extra);
    }

    public static void appendTracksByKey(Device device, String key, ServiceCallback callback) {
        run(device, "AppendQueueByKey", callback, "Key", key);
    }

    /** Removes the tracks from start to end (1-based) of the named queue. */
    public static void removeTracks(String queueName, int start, int end, Device device, ServiceCallback callback) {
        // RangStart and RangEnd are the argument names as sent; a start of 2 and an end of 4 go as
        // "2" and "4".
        run(device, "RemoveTracksInQueue", callback, "QueueName", queueName,
                "RangStart", String.valueOf(start), "RangEnd", String.valueOf(end));
    }

    public static void playQueueWithIndex(String queueName, int index, Device device, ServiceCallback callback) {
        // The index is sent as decimal text, e.g. 3 becomes "3".
        run(device, "PlayQueueWithIndex", callback, "QueueName", queueName, "Index", String.valueOf(index));
    }

    public static void getQueueIndex(String queueName, Device device, ServiceCallback callback) {
        run(device, "GetQueueIndex", callback, "QueueName", queueName);
    }

    public static void setLoopMode(int mode, Device device, ServiceCallback callback) {
        // The mode number is passed through unchecked as LoopMode text.
        run(device, "SetQueueLoopMode", callback, "LoopMode", String.valueOf(mode));
    }

    public static void setQueuePolicy(Device device, String queueName, ServiceCallback callback) {
        run(device, "SetQueuePolicy", callback, "QueueName", queueName);
    }

    /** Reads the named stored queue; its XML comes back as QueueContext. */
    public static void getQueueItemInfo(Device device, String queueName, ServiceCallback callback) {
        run(device, "BrowseQueue", callback, "QueueName", queueName);
    }

    public static void browseSpotifyList(Device device, ServiceCallback callback) {
        // A shortcut that browses a fixed queue name through getQueueItemInfo.
        getQueueItemInfo(device, "SpotifyQueue", callback);
    }

    public static void browseUsbDiskQueue(Device device, ServiceCallback callback) {
        // A shortcut that browses a fixed queue name through getQueueItemInfo.
        getQueueItemInfo(device, "USBDiskQueue", callback);
    }

    public static void fetchKeyValue(Device device, String key, ServiceCallback callback) {
        // Reads one entry of the speaker's key/value store; setKeyValue below writes a Key and its
        // Value together.
        run(device, "GetKeyValue", callback, "Key", key);
    }

    public static void setKeyValue(Device device, String key, String value, ServiceCallback callback) {
        run(device, "SetKeyValue", callback, "Key", key, "Value", value);
    }

    public static void getPlayQueueInfo(Device device, String key, ServiceCallback callback) {
        run(device, "GetQueueOnlineInfo", callback, "Key", key);
    }

    public static void setPlayQueueInfo(Device device, String key, String value, String keyEncrypt, String valueEncrypt,
                                        ServiceCallback callback) {
        // Four inputs go in one call, the key and value plus KeyEncrypt and ValueEncrypt, all
        // passed as given.
        run(device, "SetQueueOnlineInfo", callback, "Key", key, "Value", value,
                "KeyEncrypt", keyEncrypt, "ValueEncrypt", valueEncrypt);
    }
}
