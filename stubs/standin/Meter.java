package standin;

/**
 * STAND-IN, not the product: one simulated Wi-Fi smart meter (hardware), shared by the LAN
 * stand-in (MeterStandIn) and the cloud stand-in (CloudStandIn). It keeps relay states, timer,
 * history and settings, and makes up live readings.
 */
public class Meter {
    public final String name;
    public final byte[] address;
    public final String loopbackIp;
    public final int[] relays;
    public final int[] firmware = {1, 2, 3};
    // Raw readings as the meter sends them: V*10, A*10000, PF*1000, Hz*1000, W*100.
    public int[] live = {2200, 6850, 1000, 60000, 15070};
    public int[] history = new int[168];
    public int[] savedHistory;
    public int[] latest60 = new int[60];
    public byte[] timer;
    public int[] cloudTimer;
    public String lockedBy;
    public String ssid, password;
    public String[] alert;
    public int restarts, otaStarts, apModes;
    // The LAN requests received, by command byte; a meter that refuses timers answers them with 0.
    public final int[] requests = new int[256];
    public boolean refusesTimer;

    public Meter(String name, int lastAddressByte, String loopbackIp, int relayCount) {
        this.name = name;
        this.address = new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, (byte) lastAddressByte};
        this.loopbackIp = loopbackIp;
        this.relays = new int[relayCount];
        // One watt-hour an hour is 360000 in the meter's unit, one a minute 6000.
        for (int i = 0; i < history.length; i++) history[i] = (100 + i % 24 * 10) * 360000;
        for (int i = 0; i < latest60.length; i++) latest60[i] = (20 + i % 10) * 6000;
    }

    public String addressText() {
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                address[0], address[1], address[2], address[3], address[4], address[5]);
    }

    // Channel 0 switches every relay, 1 and 2 one; the answer is the new state.
    public synchronized int switchRelay(int channel, int state) {
        for (int i = 0; i < relays.length; i++) {
            if (channel == 0 || channel == i + 1) relays[i] = state;
        }
        return state;
    }

    public synchronized void reset() {
        if (history.length > 0) savedHistory = history;
        history = new int[0];
    }

    public synchronized void restore() {
        if (savedHistory != null) history = savedHistory;
    }

    public static Meter[] pair() {
        return new Meter[]{new Meter("Meter-0001", 1, "127.0.0.2", 1),
                new Meter("Meter-0002", 2, "127.0.0.3", 2)};
    }
}
