package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN, not the product: the Wi-Fi smart meters on the LAN (hardware), for runs and tests on
 * this machine. It answers UDP port 32099 at 127.0.0.1 (the broadcast the app is pointed at, and a
 * new meter's soft AP), and each simulated meter answers from its own loopback address. The bytes
 * are those that lan/ConnectWifiOperation sends and reads.
 */
public class MeterStandIn {
    public static final int PORT = 32099;

    public final Meter[] meters;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private volatile boolean running = true;

    public MeterStandIn(Meter... meters) throws IOException {
        this.meters = meters;
        DatagramSocket broadcast = bind("127.0.0.1");
        serve(broadcast, null);
        for (Meter meter : meters) serve(bind(meter.loopbackIp), meter);
    }

    private DatagramSocket bind(String ip) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ip), PORT));
        sockets.add(socket);
        return socket;
    }

    public void stop() {
        running = false;
        for (DatagramSocket socket : sockets) socket.close();
    }

    private void serve(final DatagramSocket socket, final Meter meter) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
                    if (meter == null) onBroadcast(socket, request, packet.getSocketAddress());
                    else reply(socket, answer(meter, request), packet.getSocketAddress());
                } catch (IOException e) {
                    return;
                }
            }
        }, "meter-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void onBroadcast(DatagramSocket socket, byte[] request, SocketAddress sender) throws IOException {
        String text = new String(request, StandardCharsets.ISO_8859_1);
        if (text.startsWith("hello meter!")) {
            // Each meter answers from its own address, so the app tells them apart.
            for (Meter meter : meters) {
                DatagramSocket own = sockets.get(1 + Arrays.asList(meters).indexOf(meter));
                reply(own, hello(meter), sender);
            }
        } else if (text.startsWith("meter") && request[7] == (byte) 0xF0) {
            // Soft-AP setup of a new meter: SSID and password come XOR-ed.
            Meter meter = meters[0];
            int ssidLength = request[8];
            meter.ssid = xor(request, 9, ssidLength, 0x5D);
            meter.password = xor(request, 10 + ssidLength, request[9 + ssidLength], 0xD5);
            byte[] answer = frame(0xF0, 2 + 10);
            answer[8] = 1;
            System.arraycopy(meter.name.getBytes(StandardCharsets.US_ASCII), 0, answer, 9, 10);
            reply(socket, answer, sender);
        }
    }

    private static String xor(byte[] data, int offset, int length, int value) {
        byte[] text = new byte[length];
        for (int i = 0; i < length; i++) text[i] = (byte) (data[offset + i] ^ value);
        return new String(text, StandardCharsets.UTF_8);
    }

    static byte[] hello(Meter meter) {
        byte[] name = meter.name.getBytes(StandardCharsets.US_ASCII);
        int length = 3 + name.length + 6 + meter.relays.length;
        byte[] answer = new byte[7 + length];
        System.arraycopy("meter".getBytes(StandardCharsets.US_ASCII), 0, answer, 0, 5);
        // The hello reply carries its length high byte first.
        answer[5] = (byte) (length >> 8);
        answer[6] = (byte) length;
        answer[7] = (byte) 0x80;
        answer[8] = (byte) meter.relays.length;
        answer[9] = (byte) (name.length + 6);
        System.arraycopy(name, 0, answer, 10, name.length);
        System.arraycopy(meter.address, 0, answer, 10 + name.length, 6);
        for (int i = 0; i < meter.relays.length; i++) answer[16 + name.length + i] = (byte) meter.relays[i];
        return answer;
    }

    // "meter", two length bytes (low first), the command, then dataLength - 1 bytes.
    private static byte[] frame(int command, int dataLength) {
        byte[] answer = new byte[7 + dataLength];
        System.arraycopy("meter".getBytes(StandardCharsets.US_ASCII), 0, answer, 0, 5);
        answer[5] = (byte) dataLength;
        answer[6] = (byte) (dataLength >> 8);
        answer[7] = (byte) command;
        return answer;
    }

    private static byte[] status(int command, int result) {
        byte[] answer = frame(command, 2);
        answer[8] = (byte) result;
        return answer;
    }

    // A reply of 2 says that another IP holds the meter: its four bytes follow.
    private static byte[] locked(int command, String ip) throws IOException {
        byte[] answer = frame(command, 6);
        answer[8] = 2;
        System.arraycopy(InetAddress.getByName(ip).getAddress(), 0, answer, 9, 4);
        return answer;
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static byte[] counted(int[] values) {
        int[] all = new int[values.length + 1];
        all[0] = values.length;
        System.arraycopy(values, 0, all, 1, values.length);
        return ints(all);
    }

    static byte[] answer(Meter meter, byte[] request) throws IOException {
        String text = new String(request, StandardCharsets.ISO_8859_1);
        if (text.startsWith("bye meter!")) return status(0x81, 1);
        if (!text.startsWith("meter") || request.length < 8) return null;
        synchronized (meter) {
            meter.requests[request[7] & 0xFF]++;
            switch (request[7] & 0xFF) {
                case 0x02: {
                    byte[] answer = frame(0x82, 6);
                    answer[8] = (byte) meter.relays[0];
                    for (int i = 0; i < 3; i++) answer[9 + i] = (byte) meter.firmware[i];
                    answer[12] = (byte) meter.relays[meter.relays.length - 1];
                    return answer;
                }
                case 0x21:
                    return ints(meter.live);
                case 0x20:
                    return counted(meter.history);
                case 0x23:
                    return counted(meter.latest60);
                case 0x24:
                    if (meter.lockedBy != null) return locked(0xA4, meter.lockedBy);
                    return status(0xA4, meter.switchRelay(request[9], request[8]));
                case 0x26:
                    if (meter.lockedBy != null) return locked(0xA6, meter.lockedBy);
                    if (meter.refusesTimer) return status(0xA6, 0);
                    meter.timer = Arrays.copyOfRange(request, 8, 8 + (request[5] & 0xFF));
                    return status(0xA6, 1);
                case 0x22:
                    meter.reset();
                    return status(0xA2, 1);
                case 0x25:
                    meter.restore();
                    return status(0xA5, 1);
                case 0xE2:
                    meter.restarts++;
                    return status(0xE2, 1);
                case 0xE1:
                    meter.apModes++;
                    return status(0xE1, 1);
                case 0xE0:
                    meter.otaStarts++;
                    return null;
                default:
                    return null;
            }
        }
    }

    private static void reply(DatagramSocket socket, byte[] answer, SocketAddress to) throws IOException {
        if (answer != null) socket.send(new DatagramPacket(answer, answer.length, to));
    }

    public static void main(String[] args) throws Exception {
        MeterStandIn standIn = new MeterStandIn(Meter.pair());
        System.out.println("Meter stand-in on UDP " + PORT + ": 127.0.0.1 (broadcast), "
                + standIn.meters[0].loopbackIp + ", " + standIn.meters[1].loopbackIp);
        Thread.currentThread().join();
    }
}
