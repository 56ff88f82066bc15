package standin.speaker;

import com.galsaza.model.DeviceItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.HostInfo;
import javax.jmdns.impl.JmDNSImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.IncomingDatagramMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.header.RootDeviceHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.protocol.ReceivingAsync;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;
import org.teleal.cling.model.message.header.STEasyLinkHeader;

import standin.AccountService;
import standin.pandora.PandoraOnSpeaker;

/**
 * Stand-in for a Wi-Fi speaker (a device, so a plain stand-in) on a loopback address of its own
 * ({@link #host()}: 127.0.0.2 and up, the phone being 127.0.0.1): a jupnp LocalDevice
 * with its UPnP description, AVTransport, RenderingControl (with GetControlDeviceInfo) and the
 * speaker's PlayQueue service, and on the same HTTP server its HTTP API
 * ({@code /httpapi.asp?command=}). It keeps the state that the app's commands set (play state,
 * position, volume, mute, loop mode, queues, presets, alarms, name, group members) and answers
 * from it; its status carries its clock (UTC) and its log lists the API commands it took. Told to
 * play a queue from an index (PlayQueueWithIndex) it makes it its current queue and plays that
 * track: GetInfoEx reports its metadata, URL and duration, PLAYING, and SONGLIST-NETWORK (SONGLIST-LOCAL for
 * its USB disk). It takes a range of tracks out of a queue (RemoveTracksInQueue) and puts tracks in
 * where AppendTracksInQueueEx says, Play Next's right after the playing track. Each
 * action arriving is recorded as "Action Arg=Value ..." in the order of its inputs, each API
 * command in {@link #commands}, each read of its log as "/data/sys.log". {@link #serve(boolean)}
 * with advertising on answers SSDP M-SEARCH and announces itself over mDNS (jmdns, as {@code _zentalia._tcp} with its uuid in TXT), all on
 * the loopback interface from its own address, so that the app's own discovery finds it. Every
 * stand-in serves UPnP and its HTTP API on one port number (the first to serve takes a free one).
 * Its status also reports its MAC, release and UART pass-through port, where {@link #uart} keeps what the
 * MCU commands set; {@link #iperf} takes the throughput test. Given a newer version
 * ({@link #newVersion}) it flags it and runs the upgrade the app starts, its download status
 * reading 1 while it downloads (with its percent, which holds while it is off the internet), 3
 * while it writes, then 6: it restarts, leaving the LAN (byebye) and coming back on it at its
 * address on the new version, and then reads 8 (not upgrading); its MCU version (mcu_ver) stays
 * as it was. Made an Alexa speaker
 * ({@link #alexa}) it answers its account status (signed in once given an access token) and profile,
 * and keeps the language and request sound the app sets for Alexa (en-US and on at first).
 * Told to join a master (ConnectMasterAp) it leaves the LAN and the master lists it among its slaves
 * and relays commands to it; a member's volume set through it (multiroom:SlaveVolume) the member
 * takes and the list shows; kicked out (multiroom:SlaveKickout) it comes back on the LAN alone, at
 * a new address.
 * Told to join a Wi-Fi network (wlanConnectApEx) it reports that network (essid, in hex) and itself
 * connected (netstat 2). Asked for the networks it sees (wlanGetApListEx) it lists {@link #networks}.
 * The voice data posted to it (sendVoiceData) it keeps in {@link #voice}, in the order it came.
 * The sleep timer it is set (setShutdown) it keeps in {@link #shutdown}.
 * Asked for its device info for the IoT cloud (GetPDADeviceInfo) it gives its own id, its MAC and
 * {@link #endpoints}. The properties it is set (SetDeviceProperty, one JSON object, such as the
 * IoT cloud's device id, certificate and client configuration) it keeps in {@link #properties}.
 * Running Pandora ({@link #pandora}) it hands its Pandora queues on to that Pandora: the "Pandora"
 * sign-in queue it is told to create or browse, its "TotalQueue" (the stations) while signed in,
 * and a station it is told to play; every other queue it keeps itself.
 * Given the stand-in of an online service for an account source ({@link #signsInAt}), it signs in
 * there (UserLogin, or TIDAL 1's SetQueueOnlineInfo with msg login): it hands the name and password
 * on, keeps the account the service gives for that source, reports it (GetUserInfo,
 * GetQueueOnlineInfo; "not login" while it keeps none) and forgets it (UserLogout, msg logout); a
 * refused password gets the answer the app reads as a refusal for that source, or a failure.
 */
public class LoopbackSpeaker {

    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** GetInfoEx outputs, by name. */
    public final Map<String, String> infoEx = new ConcurrentHashMap<>();
    /** The queue it plays (BrowseQueue "CurrentQueue"), its LastPlayIndex the track playing. */
    public volatile String currentQueue = "";
    public volatile String keyMapping = "";
    /** The alarms by name, each as the Alarm element that GetAlarmQueue lists. */
    public final Map<String, String> alarms = new ConcurrentSkipListMap<>();
    /** Actions that answer with a SOAP fault, and API commands (their name) that answer status 500. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** API commands (their name) whose next answer has an empty body, status 200. */
    public final Set<String> emptyOnce = ConcurrentHashMap.newKeySet();

    /** The HTTP API commands received, decoded, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Queues by name, as CreateQueue and the actions that play and change them leave them. */
    public final Map<String, String> queues = new ConcurrentHashMap<>();
    public final AtomicInteger controlQueries = new AtomicInteger();
    public final String udn;
    public volatile String name;
    public volatile String multiType = "1";
    /** GetControlDeviceInfo's Status: the speaker's getStatusEx JSON. */
    public volatile String status;
    public volatile String slaveList = "{\"slaves\":0}";
    /**
     * Fields its status reports beside those of {@link #status}: its UART pass-through port, MAC,
     * release and MCU version from the start, online (internet 1) with every service in its streams mask (a
     * service's bit, as the side menu reads it), its firmware once upgraded, and what its caller
     * adds (project, lbc_support for a light, firmware).
     */
    public final Map<String, String> statusFields = new ConcurrentHashMap<>();
    /** The Wi-Fi networks it sees, by name, each with its security ("OPEN", "WPA2PSK", ...): its scan. */
    public final Map<String, String> networks = new ConcurrentSkipListMap<>();
    /** The endpoints its device info lists for the IoT cloud: each friendly name by endpoint id. */
    public final Map<String, String> endpoints = new ConcurrentSkipListMap<>();
    /** The voice data that sendVoiceData posted, one buffer after another. */
    public final ByteArrayOutputStream voice = new ByteArrayOutputStream();
    /** The sleep timer setShutdown last sent, in seconds; -1 none. */
    public volatile int shutdown = -1;
    /** The properties SetDeviceProperty set, by name, each as the text it was given. */
    public final Map<String, String> properties = new ConcurrentHashMap<>();
    /** Its MCU behind the UART pass-through port: EQ, bass and treble, lights. */
    public final UartPassThrough uart = new UartPassThrough();
    public final IperfServer iperf = new IperfServer();
    private final Map<String, String> alexaProfile = new ConcurrentHashMap<>();
    private volatile String alexaToken;
    /** The language Alexa speaks, and whether a request starts with a sound (1) or not (0). */
    private volatile String alexaLanguage = "en-US";
    private volatile int alexaRequestSound = 1;
    private volatile String newVersion;
    /** Its TIDAL client (id, redirect, token address), and the account it signed in (its answer, token encrypted). */
    private volatile String[] tidalClient;
    private volatile String tidalAccount;
    /** Its Pandora, which signs in and holds the stations as queues; null when it runs none. */
    private volatile PandoraOnSpeaker pandora;
    /** The services it signs in at, by account source, and the account it keeps for each source it is signed in to. */
    private final Map<String, AccountService> accountServices = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Its answer to a refused sign-in, by account source, as the app reads it; a source not named here gets a failure. */
    private static final Map<String, String> REFUSED = Map.of(
            "Rhapsody", "{\"id\":\"2005\",\"name\":\"Wrong user name or password\"}",
            "AldiLife", "{\"id\":\"2005\",\"name\":\"Wrong user name or password\"}",
            "Deezer", "{\"error\":\"2005\",\"message\":\"Wrong user name or password\"}",
            "iHeartRadio", "{\"sessionId\":\"\"}",
            "Tidal", "{\"subStatus\":\"3001\",\"userMessage\":\"Wrong user name or password\"}");
    private static final String NOT_SIGNED_IN = "{\"msg\":\"not login\"}";
    /**
     * The firmware upgrade's step: -1 none, 1-4 downloading, 5-8 writing, 9 written (it restarts
     * on it), 10 back on the LAN on the new version.
     */
    private int upgradeStep = -1;
    /** While it restarts after an upgrade; a stop() meanwhile keeps it off the LAN. */
    private boolean restarting;
    /** How long it waits before it leaves the LAN to restart, and how long it then takes to boot. */
    private static final long RESTART_MILLIS = 500, BOOT_MILLIS = 2000;

    private final String statusUuid;
    private final List<Map<String, String>> inputsOfCalls = new CopyOnWriteArrayList<>();
    /** The app's item for this speaker, once the app listed it. */
    public DeviceItem deviceItem;
    private UpnpService speaker;
    private JmDNS mdns;
    private int port;
    /** The HTTP port that every stand-in serves on, each at its own address; 0 until the first serves. */
    private static volatile int sharedPort;
    /** The last loopback address given out, to a speaker or to a member of a master's network. */
    private static final AtomicInteger LAST_ADDRESS = new AtomicInteger(1);
    /** Its own address on the loopback interface (a new one when it comes back from a master's network). */
    private volatile String host = "127.0.0." + LAST_ADDRESS.incrementAndGet();
    /**
     * The speakers serving in this JVM, in the order they came on the LAN: a speaker told to join a
     * master finds it here by the ssid the command names.
     */
    private static final List<LoopbackSpeaker> ON_LAN = new CopyOnWriteArrayList<>();
    /** The speakers joined to this one's network, by the address it gave each there. */
    private final Map<String, LoopbackSpeaker> members = new ConcurrentHashMap<>();

    public LoopbackSpeaker() {
        this("uuid:" + UUID.randomUUID(), "FF31A" + Long.toHexString(System.nanoTime() & 0xFFFFFFFL).toUpperCase(), "Loopback speaker");
    }

    /** A speaker of the given UDN ("uuid:..."), its own id in its status, and its name. */
    public LoopbackSpeaker(String udn, String statusUuid, String name) {
        this.udn = udn;
        this.statusUuid = statusUuid;
        rename(name);
        for (String info : AVTransport.INFO_EX) {
            infoEx.put(info, "");
        }
        infoEx.put("CurrentTransportState", "STOPPED");
        infoEx.put("LoopMode", "0");
        infoEx.put("CurrentVolume", "50");
        infoEx.put("SlaveFlag", "0");
        infoEx.put("InternetAccess", "1");
        infoEx.put("RelTime", "0:00:00");
        infoEx.put("TrackDuration", "0:00:00");
        infoEx.put("CurrentChannel", "0");
        infoEx.put("TimeStamp", "0");
        infoEx.put("VerUpdateFlag", "0");
        statusFields.put("MAC", statusUuid.replaceAll("(..)(?!$)", "$1:"));
        statusFields.put("Release", "20200601");
        statusFields.put("mcu_ver", "1");
        statusFields.put("internet", "1");
        statusFields.put("streams", String.valueOf(Integer.MAX_VALUE));
    }

    public static String status(String uuid, String name, int group, String masterUuid) {
        return "{\"uuid\":\"" + uuid + "\",\"DeviceName\":\"" + name + "\",\"GroupName\":\"" + name
                + "\",\"ssid\":\"" + name + "\",\"project\":\"standin\",\"upnp_version\":\"1000\""
                + ",\"group\":\"" + group + "\",\"master_uuid\":\"" + masterUuid + "\",\"WifiChannel\":\"6\"}";
    }

    /** Keeps the alarm of name, in place of one of that name, as SetAlarmQueue sends it. */
    public void keepAlarm(String name, String enable, String trigger, String operation, String date,
                          String time, String context, String volume) {
        alarms.put(name, "<Alarm><AlarmName>" + name + "</AlarmName><Enable>" + enable + "</Enable><Trigger>" + trigger
                + "</Trigger><Operation>" + operation + "</Operation><Date>" + date + "</Date><Time>" + time
                + "</Time><Context>" + context + "</Context><Volume>" + volume + "</Volume></Alarm>");
    }

    /** Holds a newer firmware version, which its status then flags, for the app to upgrade it to. */
    public LoopbackSpeaker newVersion(String version) {
        newVersion = version;
        statusFields.put("NewVer", version);
        statusFields.put("VersionUpdate", "1");
        infoEx.put("VerUpdateFlag", "1");
        return this;
    }

    /**
     * Makes it an Alexa speaker of that version, with the product profile the app signs it in
     * with: product name, client id and secret, redirect url (its serial is its own id).
     */
    public LoopbackSpeaker alexa(String version, String product, String clientId, String clientSecret, String url) {
        statusFields.put("alexa_ver", version);
        alexaProfile.put("name", product);
        alexaProfile.put("dsn", statusUuid);
        alexaProfile.put("client_id", clientId);
        alexaProfile.put("client_secert", clientSecret);
        alexaProfile.put("url", url);
        return this;
    }

    /**
     * Makes it a speaker running TIDAL of that version (2.x: the app's newer TIDAL pages), its
     * client at the TIDAL sign-in being the id and redirect given, its codes exchanged at the token
     * address given. Asked for its TIDAL state (SetQueueOnlineInfo Key Tidal, Value 2) it answers
     * the account it signed in, its access token encrypted, or "not login" with its client id
     * encrypted and its redirect ({@link #tidal2State}); told tidallogin:oauthcode=CODE (encrypted)
     * it exchanges the code for that account; GetKeyValue Tidal signs it out. Its uuid's first 16
     * characters are the key (AES/CBC, zero IV, zero padding), so its uuid must have 16 or more.
     */
    public LoopbackSpeaker tidal(String version, String clientId, String redirect, String tokenUrl) {
        statusFields.put("tidal_version", version);
        tidalClient = new String[]{clientId, redirect, tokenUrl};
        return this;
    }

    /** Its TIDAL 2 state: the account it signed in, or "not login" with its client id encrypted and its redirect. */
    private String tidal2State() {
        return tidalAccount != null ? tidalAccount : new JSONObject(Map.of("msg", "not login",
                "clientId", tidalCipher(tidalClient[0], true), "redirectURI", tidalClient[1])).toString();
    }

    /**
     * Signs in for the account source (UserLogin's AccountSource, TIDAL 1's Key) at the service
     * given: it hands the name and password on to it, and keeps the account it gives for that source.
     */
    public LoopbackSpeaker signsInAt(String accountSource, AccountService service) {
        accountServices.put(accountSource, service);
        return this;
    }

    /**
     * Signs in for the source at its service with the name and password: it keeps the account and
     * answers it; a refused sign-in it answers as {@link #REFUSED} says for the source, or fails.
     */
    private String signIn(String source, String name, String password) throws ActionException {
        AccountService service = accountServices.get(source);
        String account = service == null ? null : service.signIn(name, password);
        if (account != null) {
            accounts.put(source, account);
            return account;
        }
        if (service != null && REFUSED.containsKey(source)) {
            return REFUSED.get(source);
        }
        throw new ActionException(ErrorCode.ACTION_FAILED, "sign-in at " + source + " refused");
    }

    /** Makes it a speaker running Pandora: its Pandora queues are those of the Pandora given. */
    public LoopbackSpeaker pandora(PandoraOnSpeaker pandora) {
        this.pandora = pandora;
        return this;
    }

    /**
     * Exchanges the code (encrypted, as the app sends it) at the token address for the account,
     * which it then holds: its answer, the access token encrypted, or the refusal as it came.
     */
    private String tidalSignIn(String encryptedCode) {
        try {
            String form = "grant_type=authorization_code&code=" + URLEncoder.encode(tidalCipher(encryptedCode, false), StandardCharsets.UTF_8)
                    + "&client_id=" + URLEncoder.encode(tidalClient[0], StandardCharsets.UTF_8)
                    + "&redirect_uri=" + URLEncoder.encode(tidalClient[1], StandardCharsets.UTF_8);
            HttpURLConnection post = (HttpURLConnection) new URL(tidalClient[2]).openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            boolean signedIn = post.getResponseCode() == 200;
            String answer = new String((signedIn ? post.getInputStream() : post.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            if (!signedIn) {
                return answer;
            }
            JSONObject account = new JSONObject(answer);
            account.put("access_token", tidalCipher(account.getString("access_token"), true));
            tidalAccount = account.toString();
            return tidalAccount;
        } catch (Exception e) {
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }

    /** Encrypts (Base64) or decrypts text with its uuid's first 16 characters, as the app's CipherUtils does. */
    private String tidalCipher(String text, boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(statusUuid.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
            if (!encrypt) {
                return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8).replace("\0", "");
            }
            byte[] raw = text.getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(cipher.doFinal(Arrays.copyOf(raw, (raw.length + 15) / 16 * 16)));
        } catch (Exception e) {
            return "";
        }
    }

    /** Its status with the fields of {@link #statusFields} put in, and usb 1 while it holds USB music (a USBDiskQueue). */
    String reported() {
        try {
            JSONObject json = new JSONObject(status);
            for (Map.Entry<String, String> field : statusFields.entrySet()) {
                json.put(field.getKey(), field.getValue());
            }
            if (queues.containsKey("USBDiskQueue")) {
                json.put("usb", "1");
            }
            return json.toString();
        } catch (JSONException e) {
            return status;
        }
    }

    /**
     * The answers to the firmware and Alexa commands from what it holds, null for others. An
     * upgrade runs once getMvRemoteUpdateStart comes with a newer version held; each read of its
     * state moves it a step on, through download and write, until written: the new version is
     * then its firmware, and once its download status has told so (6) it restarts on it.
     */
    private synchronized String heldAnswer(String command) {
        if (command.equals("getMvRemoteUpdateStart") && newVersion != null) {
            upgradeStep = 0;
        } else if (command.equals("getMvRemoteUpdateStartCheck") && upgradeStep >= 9) {
            upgradeStep = -1;
        } else if (command.equals("getMvRomDownloadStatus") || command.equals("getMvRemoteUpdateStatus")
                || command.equals("getMvRomBurnPrecent")) {
            // off the internet (internet 0) its download moves no further; what it holds it writes
            boolean offline = upgradeStep < 4 && "0".equals(statusFields.get("internet"));
            if (upgradeStep >= 0 && upgradeStep < 9 && !offline && ++upgradeStep == 9) {
                statusFields.put("firmware", newVersion);
                statusFields.remove("NewVer");
                statusFields.put("VersionUpdate", "0");
                infoEx.put("VerUpdateFlag", "0");
                newVersion = null;
            }
            boolean idle = upgradeStep < 0 || upgradeStep > 9;
            long size = 8_000_000;
            int downloaded = Math.max(0, Math.min(upgradeStep, 4)) * 25;
            int written = Math.max(0, Math.min(upgradeStep - 4, 4)) * 25;
            if (command.equals("getMvRomBurnPrecent")) {
                return String.valueOf(written);
            } else if (command.equals("getMvRemoteUpdateStatus")) {
                return idle ? (newVersion == null ? "20" : "10") : upgradeStep <= 4 ? "25" : "40";
            }
            int state = idle ? 8 : upgradeStep <= 4 ? 1 : upgradeStep <= 8 ? 3 : 6;
            if (state == 6 && !restarting) {
                restart();
            }
            return String.format("{\"status\":%d,\"progress\":%d,\"tsize\":%d,\"dsize\":%d,\"wsize\":%d}",
                    state, downloaded, size, size * downloaded / 100, size * written / 100);
        } else if (command.equals("getAccountStatus:ALEXA")) {
            return alexaToken == null ? "not login" : "login";
        } else if (command.equals("getAlexaProfileV2") || command.equals("getAlexaProfile")) {
            return new JSONObject(alexaProfile).toString();
        } else if (command.startsWith("setAlexaAccessToken:")) {
            alexaToken = command.split(":")[1];
        } else if (command.equals("alexaLogout")) {
            alexaToken = null;
        } else if (command.equals("getAlexaLanguage")) {
            return alexaLanguage;
        } else if (command.startsWith("setAlexaLanguage:")) {
            alexaLanguage = command.substring(17);
        } else if (command.equals("getAlexaSound")) {
            return "{\"hands_free\":1,\"have_prompt\":" + alexaRequestSound + "}";
        } else if (command.startsWith("setAlexaRequestSound:")) {
            alexaRequestSound = Integer.parseInt(command.substring(21));
        }
        return null;
    }

    /**
     * Restarts on the firmware it wrote, as a speaker does: a moment after its answer it leaves the
     * LAN (byebye), boots, and comes back on it at its address, where the app's discovery finds it
     * again, no longer upgrading.
     */
    private void restart() {
        restarting = true;
        Thread boot = new Thread(() -> {
            try {
                Thread.sleep(RESTART_MILLIS);
                leave();
                Thread.sleep(BOOT_MILLIS);
                synchronized (this) {
                    if (restarting) {
                        serve(true);
                        upgradeStep = 10;
                        restarting = false;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "restart of " + name);
        boot.setDaemon(true);
        boot.start();
    }

    private void rename(String newName) {
        name = newName;
        status = status(statusUuid, newName, 0, "");
    }

    private void record(String action, Object... nameValues) throws ActionException {
        if (failing.contains(action)) {
            throw new ActionException(ErrorCode.ACTION_FAILED, action + " refused");
        }
        StringBuilder sb = new StringBuilder(action);
        Map<String, String> inputs = new LinkedHashMap<>();
        inputs.put("action", action);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            sb.append(' ').append(nameValues[i]).append('=').append(nameValues[i + 1]);
            inputs.put((String) nameValues[i], nameValues[i + 1] == null ? null : nameValues[i + 1].toString());
        }
        calls.add(sb.toString());
        inputsOfCalls.add(inputs);
    }

    /** The inputs by name of the calls of the named action, in order. */
    public List<Map<String, String>> callsOf(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> call : inputsOfCalls) {
            if (action.equals(call.get("action"))) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * Serves the speaker at its own address; with advertise, it also answers SSDP searches, sends its
     * SSDP notifications and registers itself over mDNS, on the loopback interface only.
     */
    public LoopbackSpeaker serve(boolean advertise) throws Exception {
        InetAddress address = InetAddress.getByName(host);
        statusFields.put("uart_pass_port", String.valueOf(uart.open(address, 0)));
        iperf.open(address);
        speaker = new UpnpServiceImpl(new LoopbackConfiguration(true, address, sharedPort, advertise, this::answer)) {
            @Override
            protected ProtocolFactory createProtocolFactory() {
                return new ProtocolFactoryImpl(this) {
                    /** Answers the set-up page's "ssdp:easylink" search as a search for root devices. */
                    @Override
                    protected ReceivingAsync createReceivingSearch(IncomingDatagramMessage<UpnpRequest> message) {
                        if (STEasyLinkHeader.EASYLINK.equals(message.getHeaders().getFirstHeader("ST"))) {
                            message.getHeaders().remove(UpnpHeader.Type.ST);
                            message.getHeaders().add(UpnpHeader.Type.ST, new RootDeviceHeader());
                        }
                        return super.createReceivingSearch(message);
                    }
                };
            }
        };
        speaker.startup();
        LocalDevice local = new LocalDevice(
                new DeviceIdentity(UDN.valueOf(udn.substring(5))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("stand-in"), new ModelDetails("stand-in")),
                new LocalService[] {bind(AVTransport.class, new AVTransport()),
                        bind(RenderingControl.class, new RenderingControl()),
                        bind(PlayQueue.class, new PlayQueue())});
        speaker.getRegistry().addDevice(local);
        port = speaker.getRouter().getActiveStreamServers(null).get(0).getPort();
        sharedPort = port;
        if (advertise) {
            Map<String, String> txt = new ConcurrentHashMap<>();
            txt.put("uuid", udn);
            // jmdns listens on the interface that owns the address it is given, and only 127.0.0.1 names the
            // loopback interface: it runs there, and its host record then carries the speaker's own address.
            mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "speaker-" + host.replace('.', '-'));
            Field hostAddress = HostInfo.class.getDeclaredField("_address");
            hostAddress.setAccessible(true);
            hostAddress.set(((JmDNSImpl) mdns).getLocalHost(), address);
            mdns.registerService(ServiceInfo.create("_zentalia._tcp.local.", name, port(), 0, 0, txt));
        }
        ON_LAN.add(this);
        return this;
    }

    /** The port of the speaker's HTTP server: UPnP descriptions and control, and the HTTP API. */
    public int port() {
        return port;
    }

    /** Its own address on the loopback interface, where it serves and the app reaches it. */
    public String host() {
        return host;
    }

    /** Leaves the LAN (and stays off it, if it was restarting). */
    public void stop() {
        synchronized (this) {
            restarting = false;
        }
        leave();
    }

    /** Leaves the LAN: jupnp's shutdown says byebye for the speaker, and its mDNS record goes. */
    private void leave() {
        ON_LAN.remove(this);
        if (mdns != null) {
            try {
                mdns.close();
            } catch (IOException e) {
                // Closing only ends the stand-in's own announcements.
            }
            mdns = null;
        }
        if (speaker != null) {
            speaker.shutdown();
            speaker = null;
        }
        uart.close();
        iperf.close();
    }

    /**
     * The HTTP API: "httpapi.asp?command=NAME[:ARGS]". Status (with the clock), player status and
     * slave list come from the kept state; commands that set state change it; any other command is
     * taken with "OK", or refused with status 500 where its name is failing. "/data/sys.log" is the log.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String command = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        answer(exchange, command);
    }

    /** Answers the command; one for a member of its network ("multiroom:SlaveSendCmd:IP:...") that member answers. */
    private void answer(HttpExchange exchange, String command) throws IOException {
        Matcher relayed = Pattern.compile("multiroom:SlaveSendCmd:([^:]*):(.*)").matcher(command);
        if (relayed.matches() && members.containsKey(relayed.group(1))) {
            commands.add(command);
            members.get(relayed.group(1)).answer(exchange, relayed.group(2));
            return;
        }
        int code = failing.contains(command.split(":")[0]) ? 500 : 200;
        String body = "OK";
        String held;
        if (exchange.getRequestURI().getPath().equals("/data/sys.log")) {
            body = String.join("\n", commands) + "\n";
            command = "/data/sys.log";
        } else if (command.equals("getStatusEx") || command.equals("getStatus")) {
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
            body = reported().replaceFirst("}$", "") + ",\"date\":\"" + now.toLocalDate()
                    + "\",\"time\":\"" + now.toLocalTime().format(DateTimeFormatter.ISO_LOCAL_TIME) + "\"}";
        } else if (command.equals("getPlayerStatus")) {
            body = "{\"status\":\"" + infoEx.get("CurrentTransportState").toLowerCase() + "\",\"vol\":\""
                    + infoEx.get("CurrentVolume") + "\",\"mute\":\"" + (mute ? 1 : 0) + "\",\"loop\":\""
                    + infoEx.get("LoopMode") + "\",\"curpos\":\"" + infoEx.get("RelTime") + "\"}";
        } else if (command.equals("multiroom:getSlaveList")) {
            body = slaveList;
        } else if (command.startsWith("setPlayerCmd:vol:")) {
            infoEx.put("CurrentVolume", command.substring(17));
        } else if (command.startsWith("setPlayerCmd:mute:")) {
            mute = command.endsWith("1");
        } else if (command.startsWith("setPlayerCmd:loopmode:")) {
            infoEx.put("LoopMode", command.substring(22));
        } else if (command.startsWith("ConnectMasterAp:ssid=")) {
            join(command.split(":")[1].substring(5));
        } else if (command.startsWith("multiroom:SlaveVolume:") && members.containsKey(command.split(":")[2])) {
            String[] parts = command.split(":");
            members.get(parts[2]).infoEx.put("CurrentVolume", parts[3]);
            slaveList = withSlaveVolume(slaveList, parts[2], Integer.parseInt(parts[3]));
        } else if (command.startsWith("multiroom:SlaveKickout:")) {
            slaveList = withoutSlave(slaveList, command.substring(23));
            kickOut(members.remove(command.substring(23)));
        } else if (command.startsWith("wlanConnectApEx:ssid=")) {
            statusFields.put("essid", command.split(":")[1].substring(5));
            statusFields.put("netstat", "2");
        } else if (command.equals("wlanGetApListEx")) {
            body = scan();
        } else if (command.startsWith("tidallogin:oauthcode=")) {
            body = tidalSignIn(command.substring(21));
        } else if (command.startsWith("getUserInfo:")) {
            body = "{}";
        } else if (command.startsWith("sendVoiceData:")) {
            voice.writeBytes(exchange.getRequestBody().readAllBytes());
        } else if (command.startsWith("setShutdown:")) {
            shutdown = Integer.parseInt(command.substring(12));
        } else if (command.startsWith("setDeviceName:")) {
            rename(command.substring(14));
        } else if ((held = heldAnswer(command)) != null) {
            body = held;
        }
        if (emptyOnce.remove(command.split(":")[0])) {
            body = "";
        }
        commands.add(command);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private volatile boolean mute;

    /**
     * ConnectMasterAp: the speaker told to join the master whose ssid (in hex) the command names
     * leaves the LAN and joins the master's network, where the master gives it an address and lists
     * it among its slaves; a speaker with members of its own stays.
     */
    private void join(String ssidHex) {
        String ssid = new String(HexFormat.of().parseHex(ssidHex), StandardCharsets.UTF_8);
        for (LoopbackSpeaker master : ON_LAN) {
            if (master != this && members.isEmpty() && ssid.equals(master.reportedField("ssid"))) {
                stop();
                status = status(statusUuid, name, 1, master.statusUuid);
                master.admit(this);
                return;
            }
        }
    }

    /** Lists the slave among its members, at an address of its network that no other speaker or member has. */
    private synchronized void admit(LoopbackSpeaker slave) {
        String ip = "127.0.0." + LAST_ADDRESS.incrementAndGet();
        members.put(ip, slave);
        try {
            JSONObject json = new JSONObject(slaveList);
            JSONArray list = json.optJSONArray("slave_list") == null ? new JSONArray() : json.getJSONArray("slave_list");
            list.put(new JSONObject().put("ip", ip).put("uuid", slave.udn).put("name", slave.name).put("mask", "0")
                    .put("volume", Integer.parseInt(slave.infoEx.get("CurrentVolume"))).put("mute", slave.mute ? "1" : "0")
                    .put("channel", Integer.parseInt(slave.infoEx.get("CurrentChannel"))));
            slaveList = json.put("slaves", list.length()).put("slave_list", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A kicked-out slave leaves the master's network and comes back on the LAN on its own, at a new
     * address of its own there (the app gives up on an address that failed it while the slave was away).
     */
    private static void kickOut(LoopbackSpeaker slave) throws IOException {
        if (slave == null) {
            return;
        }
        slave.status = status(slave.statusUuid, slave.name, 0, "");
        slave.host = "127.0.0." + LAST_ADDRESS.incrementAndGet();
        try {
            slave.serve(true);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * wlanGetApListEx: the networks it sees, each with its name in hex (as a speaker sends it), a
     * bssid of its own, its security and encryption (NONE when open).
     */
    private String scan() throws IOException {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> network : networks.entrySet()) {
                list.put(new JSONObject().put("ssid", HexFormat.of().withUpperCase().formatHex(network.getKey().getBytes(StandardCharsets.UTF_8)))
                        .put("bssid", String.format("0A:00:00:00:00:%02X", list.length() + 1)).put("auth", network.getValue())
                        .put("encry", "OPEN".equals(network.getValue()) ? "NONE" : "AES"));
            }
            return new JSONObject().put("res", "0").put("aplist", list).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A field of its status, "" if it has none. */
    private String reportedField(String field) {
        try {
            return new JSONObject(status).optString(field);
        } catch (JSONException e) {
            return "";
        }
    }

    /** The master's list of members, with the member at ip at the given volume. */
    private static String withSlaveVolume(String list, String ip, int volume) {
        try {
            JSONObject json = new JSONObject(list);
            JSONArray members = json.getJSONArray("slave_list");
            for (int i = 0; i < members.length(); i++) {
                if (ip.equals(members.getJSONObject(i).optString("ip"))) {
                    members.getJSONObject(i).put("volume", volume);
                }
            }
            return json.toString();
        } catch (JSONException e) {
            return list;
        }
    }

    /** The slave list without the member at ip, its count lowered. */
    private static String withoutSlave(String list, String ip) {
        try {
            JSONObject json = new JSONObject(list);
            JSONArray members = json.optJSONArray("slave_list");
            JSONArray kept = new JSONArray();
            for (int i = 0; members != null && i < members.length(); i++) {
                if (!ip.equals(members.getJSONObject(i).optString("ip"))) {
                    kept.put(members.get(i));
                }
            }
            return json.put("slaves", kept.length()).put("slave_list", kept).toString();
        } catch (JSONException e) {
            return list;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private LocalService bind(Class<?> type, final Object implementation) {
        LocalService service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager(service, type) {
            @Override
            protected Object createServiceInstance() {
                return implementation;
            }
        });
        ((Base) implementation).owner = this;
        return service;
    }

    /**
     * Loopback only: only the speaker side serves HTTP (with api, the HTTP API, beside UPnP), at its
     * host (the loopback interface's own address where null) on port (0: a free one); SSDP, where
     * on, runs on the loopback interface alone, from that address.
     */
    public static class LoopbackConfiguration extends DefaultUpnpServiceConfiguration {
        private final boolean serves;
        private final InetAddress host;
        private final boolean ssdp;
        private final HttpHandler api;

        public LoopbackConfiguration(boolean serves) {
            this(serves, null, 0, false, null);
        }

        public LoopbackConfiguration(boolean serves, InetAddress host, int port, boolean ssdp, HttpHandler api) {
            super(port, 0, false);
            this.serves = serves;
            this.host = host;
            this.ssdp = ssdp;
            this.api = api;
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    return iface.isLoopback() && iface.isUp();
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                    return address instanceof Inet4Address && address.isLoopbackAddress();
                }

                @Override
                protected List<InetAddress> getInetAddresses(NetworkInterface iface) {
                    return host == null ? super.getInetAddresses(iface) : List.of(host);
                }
            };
        }

        @Override
        public MulticastReceiver createMulticastReceiver(NetworkAddressFactory factory) {
            return ssdp ? super.createMulticastReceiver(factory) : null;
        }

        @Override
        public DatagramIO createDatagramIO(NetworkAddressFactory factory) {
            return ssdp ? super.createDatagramIO(factory) : null;
        }

        @Override
        public StreamClient createStreamClient() {
            ExecutorService requests = Executors.newCachedThreadPool();
            return JettyTransportConfiguration.INSTANCE.createStreamClient(requests, new StreamClientConfigurationImpl(requests));
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory factory) {
            return serves ? new JdkStreamServer(factory.getStreamListenPort(), api) : null;
        }
    }

    /** The speaker's HTTP side on the JDK's server: descriptors and SOAP control. */
    static class JdkStreamServer implements StreamServer<StreamServerConfiguration> {
        private final int port;
        private final HttpHandler api;
        private HttpServer server;

        JdkStreamServer(int port, HttpHandler api) {
            this.port = port;
            this.api = api;
        }

        @Override
        public void init(InetAddress bindAddress, final Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
            } catch (IOException e) {
                throw new InitializationException(e.toString(), e);
            }
            server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                @Override
                protected Connection createConnection() {
                    return new Connection() {
                        public boolean isOpen() {
                            return true;
                        }

                        public InetAddress getRemoteAddress() {
                            return exchange.getRemoteAddress().getAddress();
                        }

                        public InetAddress getLocalAddress() {
                            return exchange.getLocalAddress().getAddress();
                        }
                    };
                }
            }.run());
            if (api != null) {
                server.createContext("/httpapi.asp", api);
                server.createContext("/data/sys.log", api);
            }
        }

        @Override
        public int getPort() {
            return server.getAddress().getPort();
        }

        @Override
        public StreamServerConfiguration getConfiguration() {
            return () -> port;
        }

        @Override
        public void run() {
            server.start();
        }

        @Override
        public void stop() {
            server.stop(0);
        }
    }

    abstract static class Base {
        LoopbackSpeaker owner;
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId("AVTransport"), serviceType = @UpnpServiceType(value = "AVTransport"))
    public static class AVTransport extends Base {
        static final String[] INFO_EX = {"CurrentTransportState", "TrackDuration", "RelTime", "TrackMetaData",
                "TrackURI", "LoopMode", "CurrentVolume", "TimeStamp", "CurrentChannel", "TrackSource", "PlayMedium",
                "SlaveList", "SlaveFlag", "InternetAccess", "VerUpdateFlag"};

        @UpnpStateVariable(sendEvents = false, datatype = "ui4")
        private UnsignedIntegerFourBytes A_ARG_TYPE_InstanceID;
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_String;

        @UpnpAction(name = "Play")
        public void play(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                         @UpnpInputArgument(name = "Speed", stateVariable = "A_ARG_TYPE_String") String speed) throws ActionException {
            owner.record("Play", "InstanceID", id, "Speed", speed);
            owner.infoEx.put("CurrentTransportState", "PLAYING");
        }

        @UpnpAction(name = "Pause")
        public void pause(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("Pause", "InstanceID", id);
            owner.infoEx.put("CurrentTransportState", "PAUSED_PLAYBACK");
        }

        @UpnpAction(name = "Stop")
        public void stop(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("Stop", "InstanceID", id);
            owner.infoEx.put("CurrentTransportState", "STOPPED");
        }

        @UpnpAction(name = "Next")
        public void next(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("Next", "InstanceID", id);
        }

        @UpnpAction(name = "Previous")
        public void previous(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("Previous", "InstanceID", id);
        }

        @UpnpAction(name = "Seek")
        public void seek(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                         @UpnpInputArgument(name = "Unit", stateVariable = "A_ARG_TYPE_String") String unit,
                         @UpnpInputArgument(name = "Target", stateVariable = "A_ARG_TYPE_String") String target) throws ActionException {
            owner.record("Seek", "InstanceID", id, "Unit", unit, "Target", target);
            owner.infoEx.put("RelTime", target);
        }

        @UpnpAction(name = "GetInfoEx", out = {
                @UpnpOutputArgument(name = "CurrentTransportState", stateVariable = "A_ARG_TYPE_String", getterName = "getCurrentTransportState"),
                @UpnpOutputArgument(name = "TrackDuration", stateVariable = "A_ARG_TYPE_String", getterName = "getTrackDuration"),
                @UpnpOutputArgument(name = "RelTime", stateVariable = "A_ARG_TYPE_String", getterName = "getRelTime"),
                @UpnpOutputArgument(name = "TrackMetaData", stateVariable = "A_ARG_TYPE_String", getterName = "getTrackMetaData"),
                @UpnpOutputArgument(name = "TrackURI", stateVariable = "A_ARG_TYPE_String", getterName = "getTrackURI"),
                @UpnpOutputArgument(name = "LoopMode", stateVariable = "A_ARG_TYPE_String", getterName = "getLoopMode"),
                @UpnpOutputArgument(name = "CurrentVolume", stateVariable = "A_ARG_TYPE_String", getterName = "getCurrentVolume"),
                @UpnpOutputArgument(name = "TimeStamp", stateVariable = "A_ARG_TYPE_String", getterName = "getTimeStamp"),
                @UpnpOutputArgument(name = "CurrentChannel", stateVariable = "A_ARG_TYPE_String", getterName = "getCurrentChannel"),
                @UpnpOutputArgument(name = "TrackSource", stateVariable = "A_ARG_TYPE_String", getterName = "getTrackSource"),
                @UpnpOutputArgument(name = "PlayMedium", stateVariable = "A_ARG_TYPE_String", getterName = "getPlayMedium"),
                @UpnpOutputArgument(name = "SlaveList", stateVariable = "A_ARG_TYPE_String", getterName = "getSlaveList"),
                @UpnpOutputArgument(name = "SlaveFlag", stateVariable = "A_ARG_TYPE_String", getterName = "getSlaveFlag"),
                @UpnpOutputArgument(name = "InternetAccess", stateVariable = "A_ARG_TYPE_String", getterName = "getInternetAccess"),
                @UpnpOutputArgument(name = "VerUpdateFlag", stateVariable = "A_ARG_TYPE_String", getterName = "getVerUpdateFlag")})
        public void getInfoEx(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("GetInfoEx", "InstanceID", id);
        }

        @UpnpAction(name = "GetAlarmQueue", out = @UpnpOutputArgument(name = "AlarmContext", stateVariable = "A_ARG_TYPE_String"))
        public String getAlarmQueue(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("GetAlarmQueue", "InstanceID", id);
            return "<AlarmList>" + String.join("", owner.alarms.values()) + "</AlarmList>";
        }

        @UpnpAction(name = "GetPDADeviceInfo", out = {
                @UpnpOutputArgument(name = "GetDeviceInfo", stateVariable = "A_ARG_TYPE_String", getterName = "getDeviceInfo"),
                @UpnpOutputArgument(name = "UUID", stateVariable = "A_ARG_TYPE_String", getterName = "getUuid"),
                @UpnpOutputArgument(name = "MacAddress", stateVariable = "A_ARG_TYPE_String", getterName = "getMacAddress")})
        public void getPdaDeviceInfo(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("GetPDADeviceInfo", "InstanceID", id);
        }

        /** Its endpoints as {"endpoints":[{"endpointId":..,"friendlyName":..}]}. */
        public String getDeviceInfo() throws JSONException {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> e : owner.endpoints.entrySet()) {
                list.put(new JSONObject().put("endpointId", e.getKey()).put("friendlyName", e.getValue()));
            }
            return new JSONObject().put("endpoints", list).toString();
        }
        public String getUuid() { return owner.statusUuid; }
        public String getMacAddress() { return owner.statusFields.get("MAC"); }

        public String getCurrentTransportState() { return owner.infoEx.get("CurrentTransportState"); }
        public String getTrackDuration() { return owner.infoEx.get("TrackDuration"); }
        public String getRelTime() { return owner.infoEx.get("RelTime"); }
        public String getTrackMetaData() { return owner.infoEx.get("TrackMetaData"); }
        public String getTrackURI() { return owner.infoEx.get("TrackURI"); }
        public String getLoopMode() { return owner.infoEx.get("LoopMode"); }
        public String getCurrentVolume() { return owner.infoEx.get("CurrentVolume"); }
        public String getTimeStamp() { return owner.infoEx.get("TimeStamp"); }
        public String getCurrentChannel() { return owner.infoEx.get("CurrentChannel"); }
        public String getTrackSource() { return owner.infoEx.get("TrackSource"); }
        public String getPlayMedium() { return owner.infoEx.get("PlayMedium"); }
        public String getSlaveList() { return owner.infoEx.get("SlaveList"); }
        public String getSlaveFlag() { return owner.infoEx.get("SlaveFlag"); }
        public String getInternetAccess() { return owner.infoEx.get("InternetAccess"); }
        public String getVerUpdateFlag() { return owner.infoEx.get("VerUpdateFlag"); }
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId("RenderingControl"), serviceType = @UpnpServiceType(value = "RenderingControl"))
    public static class RenderingControl extends Base {
        @UpnpStateVariable(sendEvents = false, datatype = "ui4")
        private UnsignedIntegerFourBytes A_ARG_TYPE_InstanceID;
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_Channel;
        @UpnpStateVariable(sendEvents = false, datatype = "ui2")
        private UnsignedIntegerTwoBytes Volume;
        @UpnpStateVariable(sendEvents = false, datatype = "boolean")
        private boolean Mute;
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_String;

        @UpnpAction(name = "GetControlDeviceInfo", out = {
                @UpnpOutputArgument(name = "MultiType", stateVariable = "A_ARG_TYPE_String", getterName = "getMultiType"),
                @UpnpOutputArgument(name = "SlaveMask", stateVariable = "A_ARG_TYPE_String", getterName = "getSlaveMask"),
                @UpnpOutputArgument(name = "Status", stateVariable = "A_ARG_TYPE_String", getterName = "getStatus"),
                @UpnpOutputArgument(name = "SlaveList", stateVariable = "A_ARG_TYPE_String", getterName = "getSlaveList")})
        public void getControlDeviceInfo(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.controlQueries.incrementAndGet();
            owner.record("GetControlDeviceInfo", "InstanceID", id);
        }

        public String getMultiType() { return owner.multiType; }
        public String getSlaveMask() { return "0"; }
        public String getStatus() { return owner.reported(); }
        public String getSlaveList() { return owner.slaveList; }

        @UpnpAction(name = "SetVolume")
        public void setVolume(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                              @UpnpInputArgument(name = "Channel", stateVariable = "A_ARG_TYPE_Channel") String channel,
                              @UpnpInputArgument(name = "DesiredVolume", stateVariable = "Volume") UnsignedIntegerTwoBytes volume) throws ActionException {
            owner.record("SetVolume", "InstanceID", id, "Channel", channel, "DesiredVolume", volume);
            owner.infoEx.put("CurrentVolume", volume.toString());
        }

        @UpnpAction(name = "SetMute")
        public void setMute(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                            @UpnpInputArgument(name = "Channel", stateVariable = "A_ARG_TYPE_Channel") String channel,
                            @UpnpInputArgument(name = "DesiredMute", stateVariable = "Mute") boolean mute) throws ActionException {
            owner.record("SetMute", "InstanceID", id, "Channel", channel, "DesiredMute", mute);
            owner.mute = mute;
        }

        @UpnpAction(name = "SetAlarmQueue")
        public void setAlarmQueue(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                                  @UpnpInputArgument(name = "AlarmName", stateVariable = "A_ARG_TYPE_String") String name,
                                  @UpnpInputArgument(name = "Enable", stateVariable = "A_ARG_TYPE_String") String enable,
                                  @UpnpInputArgument(name = "Trigger", stateVariable = "A_ARG_TYPE_String") String trigger,
                                  @UpnpInputArgument(name = "Operation", stateVariable = "A_ARG_TYPE_String") String operation,
                                  @UpnpInputArgument(name = "Date", stateVariable = "A_ARG_TYPE_String") String date,
                                  @UpnpInputArgument(name = "Time", stateVariable = "A_ARG_TYPE_String") String time,
                                  @UpnpInputArgument(name = "Context", stateVariable = "A_ARG_TYPE_String") String context,
                                  @UpnpInputArgument(name = "Volume", stateVariable = "A_ARG_TYPE_String") String volume) throws ActionException {
            owner.record("SetAlarmQueue", "InstanceID", id, "AlarmName", name, "Enable", enable, "Trigger", trigger,
                    "Operation", operation, "Date", date, "Time", time, "Context", context, "Volume", volume);
            owner.keepAlarm(name, enable, trigger, operation, date, time, context, volume);
        }

        @UpnpAction(name = "SetDeviceProperty")
        public void setDeviceProperty(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                                      @UpnpInputArgument(name = "Property", stateVariable = "A_ARG_TYPE_String") String property) throws ActionException {
            owner.record("SetDeviceProperty", "InstanceID", id, "Property", property);
            try {
                JSONObject set = new JSONObject(property);
                for (Iterator<String> keys = set.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    owner.properties.put(key, set.get(key).toString());
                }
            } catch (JSONException e) {
                throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "Property is no JSON object");
            }
        }
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId(namespace = "wiimu-com", value = "PlayQueue"),
            serviceType = @UpnpServiceType(namespace = "schemas-wiimu-com", value = "PlayQueue"))
    public static class PlayQueue extends Base {
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_QueueName;
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_QueueContext;
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_Value;

        @UpnpAction(name = "SetQueueLoopMode")
        public void setQueueLoopMode(@UpnpInputArgument(name = "LoopMode", stateVariable = "A_ARG_TYPE_Value") String mode) throws ActionException {
            owner.record("SetQueueLoopMode", "LoopMode", mode);
            owner.infoEx.put("LoopMode", mode);
        }

        @UpnpAction(name = "BrowseQueue", out = @UpnpOutputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext"))
        public String browseQueue(@UpnpInputArgument(name = "QueueName", stateVariable = "A_ARG_TYPE_QueueName") String name) throws ActionException {
            owner.record("BrowseQueue", "QueueName", name);
            if (owner.pandora != null && owner.pandora.holds(name)) {
                return owner.pandora.browseQueue(name);
            }
            return name == null ? owner.currentQueue : owner.queues.getOrDefault(name, owner.currentQueue);
        }

        /**
         * Plays the named queue from index (1-based): it becomes the current queue, its LastPlayIndex
         * that index, and the speaker plays that track (its metadata, URL and duration as the queue holds them;
         * none past its tracks), from its USB disk (SONGLIST-LOCAL) or the network (SONGLIST-NETWORK).
         */
        @UpnpAction(name = "PlayQueueWithIndex")
        public synchronized void playQueueWithIndex(@UpnpInputArgument(name = "QueueName", stateVariable = "A_ARG_TYPE_QueueName") String name,
                                                    @UpnpInputArgument(name = "Index", stateVariable = "A_ARG_TYPE_Value") String index) throws ActionException {
            owner.record("PlayQueueWithIndex", "QueueName", name, "Index", index);
            int at = Integer.parseInt(index);
            if (owner.pandora != null && owner.pandora.playQueueWithIndex(name, at)) {
                return;
            }
            String held = queue(name);
            List<String> tracks = tracks(held);
            String track = at >= 1 && at <= tracks.size() ? tracks.get(at - 1) : "";
            owner.currentQueue = playingAt(held, at);
            keep(owner.currentQueue);
            owner.infoEx.put("TrackMetaData", text(track, "Metadata"));
            owner.infoEx.put("TrackURI", text(track, "URL"));
            Matcher duration = Pattern.compile("duration=\"([^\".]+)").matcher(owner.infoEx.get("TrackMetaData"));
            owner.infoEx.put("TrackDuration", duration.find() ? duration.group(1) : "0:00:00");
            owner.infoEx.put("PlayMedium", "USBDiskQueue".equals(listName(held)) ? "SONGLIST-LOCAL" : "SONGLIST-NETWORK");
            owner.infoEx.put("CurrentTransportState", "PLAYING");
        }

        @UpnpAction(name = "CreateQueue")
        public void createQueue(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext") String context) throws ActionException {
            owner.record("CreateQueue", "QueueContext", context);
            if (owner.pandora != null && owner.pandora.createQueue(context)) {
                return;
            }
            owner.queues.put(listName(context), context);
        }

        /** Adds the tracks of context to the queue of its name, renumbered after those it holds. */
        @UpnpAction(name = "AppendTracksInQueue")
        public synchronized void appendTracksInQueue(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext") String context) throws ActionException {
            owner.record("AppendTracksInQueue", "QueueContext", context);
            String held = queue(listName(context));
            List<String> tracks = tracks(held);
            tracks.addAll(tracks(context));
            keep(withTracks(held, tracks));
        }

        /**
         * Takes the tracks from start to end (1-based, both in) out of the named queue
         * ("CurrentQueue": the one playing), whose playing index moves down by those taken before it.
         */
        @UpnpAction(name = "RemoveTracksInQueue")
        public synchronized void removeTracksInQueue(@UpnpInputArgument(name = "QueueName", stateVariable = "A_ARG_TYPE_QueueName") String name,
                                                     @UpnpInputArgument(name = "RangStart", stateVariable = "A_ARG_TYPE_Value") String start,
                                                     @UpnpInputArgument(name = "RangEnd", stateVariable = "A_ARG_TYPE_Value") String end) throws ActionException {
            owner.record("RemoveTracksInQueue", "QueueName", name, "RangStart", start, "RangEnd", end);
            String held = queue(name);
            List<String> tracks = tracks(held);
            int from = Math.max(1, Integer.parseInt(start));
            int to = Math.min(tracks.size(), Integer.parseInt(end));
            tracks.subList(from - 1, to).clear();
            int playing = playing(held);
            keep(playingAt(withTracks(held, tracks), playing > to ? playing - (to - from + 1) : Math.min(playing, from)));
        }

        /**
         * Puts the tracks of context into the queue of its name ("CurrentQueue": the one playing),
         * the first at StartIndex counted from the playing track where Direction is 1 (1: right
         * after it, as Play Next sends) and from the queue's start otherwise; past the end they go last.
         */
        @UpnpAction(name = "AppendTracksInQueueEx")
        public synchronized void appendTracksInQueueEx(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext") String context,
                                                       @UpnpInputArgument(name = "Direction", stateVariable = "A_ARG_TYPE_Value") String direction,
                                                       @UpnpInputArgument(name = "StartIndex", stateVariable = "A_ARG_TYPE_Value") String startIndex) throws ActionException {
            owner.record("AppendTracksInQueueEx", "QueueContext", context, "Direction", direction, "StartIndex", startIndex);
            String held = queue(listName(context));
            List<String> tracks = tracks(held);
            List<String> added = tracks(context);
            int playing = playing(held);
            int at = Math.max(1, Math.min(tracks.size() + 1, ("1".equals(direction) ? playing : 0) + Integer.parseInt(startIndex)));
            tracks.addAll(at - 1, added);
            keep(playingAt(withTracks(held, tracks), playing >= at ? playing + added.size() : playing));
        }

        /** The queue of that name, "CurrentQueue" being the one playing; a failure where it holds none. */
        private String queue(String name) throws ActionException {
            String current = owner.currentQueue;
            String held = "CurrentQueue".equals(name) || name.equals(listName(current)) ? current : owner.queues.get(name);
            if (held == null || held.isEmpty()) {
                throw new ActionException(ErrorCode.ACTION_FAILED, "no queue " + name);
            }
            return held;
        }

        /** Holds the queue under its name, and as the current queue where it is the one playing. */
        private void keep(String queue) {
            if (listName(queue).equals(listName(owner.currentQueue))) {
                owner.currentQueue = queue;
            }
            owner.queues.put(listName(queue), queue);
        }

        /** The queue holding these tracks, numbered from 1, their count its TrackNumber. */
        private static String withTracks(String queue, List<String> tracks) {
            StringBuilder list = new StringBuilder("<Tracks>");
            for (int i = 1; i <= tracks.size(); i++) {
                list.append("<Track").append(i).append('>').append(tracks.get(i - 1)).append("</Track").append(i).append('>');
            }
            return queue.replaceAll("(?s)<Tracks>.*</Tracks>", "").replace("</PlayList>", list + "</Tracks></PlayList>")
                    .replaceFirst("<TrackNumber>\\d*</TrackNumber>", "<TrackNumber>" + tracks.size() + "</TrackNumber>");
        }

        /** The index (1-based) that the queue's LastPlayIndex gives as playing, 0 if none. */
        private static int playing(String queue) {
            String index = text(queue, "LastPlayIndex");
            return index.matches("\\d+") ? Integer.parseInt(index) : 0;
        }

        /** The queue with index as its LastPlayIndex, the track it plays. */
        private static String playingAt(String queue, int index) {
            String marked = "<LastPlayIndex>" + index + "</LastPlayIndex>";
            return queue.contains("<LastPlayIndex>") ? queue.replaceFirst("<LastPlayIndex>[^<]*</LastPlayIndex>", marked)
                    : queue.replaceFirst("</ListInfo>", marked + "</ListInfo>");
        }

        private static String listName(String context) {
            return text(context, "ListName");
        }

        /** The text of the first element of that name in xml, its entities decoded; "" if it has none. */
        private static String text(String xml, String element) {
            Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
            return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&") : "";
        }

        private static List<String> tracks(String context) {
            List<String> found = new ArrayList<>();
            Matcher m = Pattern.compile("<Track(\\d+)>(.*?)</Track\\1>", Pattern.DOTALL).matcher(context);
            while (m.find()) {
                found.add(m.group(2));
            }
            return found;
        }

        @UpnpAction(name = "ReplaceQueue")
        public void replaceQueue(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext") String context) throws ActionException {
            owner.record("ReplaceQueue", "QueueContext", context);
        }

        @UpnpAction(name = "BackUpQueue")
        public void backUpQueue(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext") String context) throws ActionException {
            owner.record("BackUpQueue", "QueueContext", context);
        }

        @UpnpAction(name = "DeleteQueue")
        public void deleteQueue(@UpnpInputArgument(name = "QueueName", stateVariable = "A_ARG_TYPE_QueueName") String name) throws ActionException {
            owner.record("DeleteQueue", "QueueName", name);
        }

        @UpnpAction(name = "GetKeyMapping", out = @UpnpOutputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext"))
        public String getKeyMapping() throws ActionException {
            owner.record("GetKeyMapping");
            return owner.keyMapping;
        }

        @UpnpAction(name = "SetKeyMapping")
        public void setKeyMapping(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext") String context) throws ActionException {
            owner.record("SetKeyMapping", "QueueContext", context);
            owner.keyMapping = context;
        }

        @UpnpStateVariable(sendEvents = false, datatype = "ui4")
        private UnsignedIntegerFourBytes A_ARG_TYPE_SavePass;

        /** Signs in for the account source with the name and password (see {@link LoopbackSpeaker#signIn}). */
        @UpnpAction(name = "UserLogin", out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Value"))
        public String userLogin(@UpnpInputArgument(name = "AccountSource", stateVariable = "A_ARG_TYPE_Value") String source,
                                @UpnpInputArgument(name = "UserName", stateVariable = "A_ARG_TYPE_Value") String name,
                                @UpnpInputArgument(name = "PassWord", stateVariable = "A_ARG_TYPE_Value") String password,
                                @UpnpInputArgument(name = "SavePass", stateVariable = "A_ARG_TYPE_SavePass") UnsignedIntegerFourBytes savePass,
                                @UpnpInputArgument(name = "Code", stateVariable = "A_ARG_TYPE_Value") String code,
                                @UpnpInputArgument(name = "Proxy", stateVariable = "A_ARG_TYPE_Value") String proxy) throws ActionException {
            owner.record("UserLogin", "AccountSource", source, "UserName", name, "PassWord", password, "SavePass", savePass,
                    "Code", code, "Proxy", proxy);
            return owner.signIn(source, name, password);
        }

        /** The account it keeps for the source, or "not login". */
        @UpnpAction(name = "GetUserInfo", out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Value"))
        public String getUserInfo(@UpnpInputArgument(name = "AccountSource", stateVariable = "A_ARG_TYPE_Value") String source) throws ActionException {
            owner.record("GetUserInfo", "AccountSource", source);
            return owner.accounts.getOrDefault(source, NOT_SIGNED_IN);
        }

        /** Forgets the account of the source. */
        @UpnpAction(name = "UserLogout", out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Value"))
        public String userLogout(@UpnpInputArgument(name = "AccountSource", stateVariable = "A_ARG_TYPE_Value") String source) throws ActionException {
            owner.record("UserLogout", "AccountSource", source);
            owner.accounts.remove(source);
            return "{\"msg\":\"ok\"}";
        }

        /**
         * On a TIDAL 2 speaker, Key Tidal Value 2 asks its TIDAL 2 state; otherwise Value is TIDAL 1's
         * JSON for the source of Key: msg login signs in with its username and password, msg logout
         * forgets the account.
         */
        @UpnpAction(name = "SetQueueOnlineInfo", out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Value"))
        public String setQueueOnlineInfo(@UpnpInputArgument(name = "Key", stateVariable = "A_ARG_TYPE_Value") String key,
                                         @UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_Value") String value,
                                         @UpnpInputArgument(name = "KeyEncrypt", stateVariable = "A_ARG_TYPE_Value") String keyEncrypt,
                                         @UpnpInputArgument(name = "ValueEncrypt", stateVariable = "A_ARG_TYPE_Value") String valueEncrypt) throws ActionException {
            owner.record("SetQueueOnlineInfo", "Key", key, "Value", value, "KeyEncrypt", keyEncrypt, "ValueEncrypt", valueEncrypt);
            if (owner.tidalClient != null && "Tidal".equals(key) && "2".equals(value)) {
                return owner.tidal2State();
            }
            try {
                JSONObject info = new JSONObject(value);
                if ("login".equals(info.optString("msg"))) {
                    return owner.signIn(key, info.optString("username"), info.optString("password"));
                }
                owner.accounts.remove(key);
                return "{\"msg\":\"ok\"}";
            } catch (JSONException e) {
                throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "Value is no JSON object");
            }
        }

        /** The account it keeps for the source of Key, or "not login". */
        @UpnpAction(name = "GetQueueOnlineInfo", out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Value"))
        public String getQueueOnlineInfo(@UpnpInputArgument(name = "Key", stateVariable = "A_ARG_TYPE_Value") String key) throws ActionException {
            owner.record("GetQueueOnlineInfo", "Key", key);
            return owner.accounts.getOrDefault(key, NOT_SIGNED_IN);
        }

        /** Key Tidal signs its TIDAL 2 account out. */
        @UpnpAction(name = "GetKeyValue", out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Value"))
        public String getKeyValue(@UpnpInputArgument(name = "Key", stateVariable = "A_ARG_TYPE_Value") String key) throws ActionException {
            owner.record("GetKeyValue", "Key", key);
            owner.tidalAccount = "Tidal".equals(key) ? null : owner.tidalAccount;
            return "OK";
        }
    }
}
