/*
 * Speaks a length-prefixed binary protocol to a back-end server over one TCP socket. A caller sets
 * a branch and function number with setHead, declares a count with setRange, and adds that many
 * names with setField and values with setValue. It then calls sendReceive. Requests are a 53-byte
 * little-endian head plus a GBK body of SOH-separated columns and STX-separated rows, deflated and
 * then DES-encrypted when the matching flags are 1; replies are a 45-byte head plus a body undone
 * in the reverse order. The parsed reply fills errorNo, errorMsg, a field-name list and one map
 * per data row, which are read with next and fieldByName until freePack clears them. The same
 * object is also a pooled connection that a SmallPool lends out, and its close methods move it
 * between the pool's used and unused lists.
 */
package fenlerex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * 应用服务器通讯类 对引擎的数据进行请求 请求的数据中字段之间以SOH分隔，行之间以STX分隔
 */
public class ASClient2 {
    /**
     * Performs the DES step on outgoing bodies after compression and on incoming bodies before
     * inflation; the XOR encrypt and decrypt methods further down are separate from it.
     */
    private DESHelper desHelper = new DESHelper();
    /**
     * The pool that lends this client; every close method except close() reaches the pool's lists
     * and lock through it, so it must be set before they are called.
     */
    private SmallPool smallpool;
    /**
     * Stored in errorNo by sendReceive and sendOnly when range does not match the number of queued
     * fields or values; the request is then not written to the socket.
     */
    private int DEFAULT_ERRORNO = -3;
    /**
     * Matches the bytes sendReceive writes: 2 marker bytes, two ints, three flag bytes, funcNo,
     * branch and eight more ints, so 2 + 8 + 3 + 8 + 32 = 53.
     */
    private static int REQUEST_HEAD_LENGTH = 53; // 请求包中的首部的字节数
    /**
     * Only bytes 10 to 32 of this head are read: encrypt at 10, deflate at 11, body length at 13,
     * three skipped ints, then mingwenLength at 29; the rest is ignored.
     */
    private static int RESPONSE_HEAD_LENGTH = 45; // 响应的首部字节数
    /**
     * Separates columns within a row, both in request bodies and in replies; STX below separates
     * rows.
     */
    private static String SOH = "" + (char) 0x01;
    private static String STX = "" + (char) 0x02;

    private String host = "";
    private int port = 0;
    private Socket socket = null;

    private int branch = 0; // 组头
    private int funcNo = 0; // 功能号
    /**
     * Must equal both reqFieldList and reqValueList sizes when sendReceive or sendOnly runs, or
     * the call only sets errorNo to DEFAULT_ERRORNO.
     */
    private int range = 0; // 范围
    /**
     * Holds the decoded text of the last reply as one GBK string, before splitting; getBuffer
     * returns it and setRange and freePack empty it.
     */
    private String strAnsData = "";

    /**
     * Filled in order by setField and paired by index with reqValueList; both are cleared only by
     * freePack.
     */
    private List reqFieldList = new ArrayList(); // 请求字段列表
    private List reqValueList = new ArrayList(); // 请求值列表

    /**
     * Set from the first reply row, to DEFAULT_ERRORNO on a count mismatch, or to -1 by two
     * heartbeat variants on failure; freePack resets it to 0.
     */
    private int errorNo = 0; // 错误号
    private String errorMsg = ""; // 错误信息

    /**
     * Each reply appends to these lists without clearing them, so freePack must run between
     * requests or rows of earlier replies remain.
     */
    private List fieldList = new ArrayList(); // 应答字段列表
    private List valueList = new ArrayList(); // 应答数据列表
    /**
     * Index into valueList of the current row; -1 means before the first row, so the first next()
     * call lands on row 0.
     */
    private int position = -1; // 当前的读取进度

    // 常量从配置中获取
    private int packetType = 0; // 包的格式
    private String packetKey = ""; // 包的密码
    private String hostString = ""; // 服务器的IP地址，不同的IP以":"分开，下同
    private String portString = ""; // 服务器连接端口
    private String maxnumString = ""; // 允许这台服务器的最大连接数
    private String minnumString = ""; // 服务器最少有多少个连接
    private String servernameString = ""; // 定义连接的这台服务器的登录身份
    /**
     * Each config string is split on ':' so that index i of hosts, ports, maxnums, minnums and
     * servernames describes the same server.
     */
    private String[] hosts; // 数组所有的服务器IP
    private String[] ports; // 数组所有的服务器端口
    private String[] maxnums; // 数组允许最大服务器连接数
    private String[] minnums; // 数组允许最少服务器连接数
    private String[] servernames; // 数组连接的这台服务器的登录身份

    private Long clientID; // ASClient2对象的编号

    private long connectedTime; // Client连接建立的时间
    private long handedOutCount; // 这个client一共被借出多少次
    /**
     * Set to -1 by the host and port constructor and stamped with the current time each time
     * setHandedOut(true) runs.
     */
    private long handedOutSince; // Client这一次被借出来的时间

    private boolean handedOut; // 标识这个client对象是否正在使用

    private int version; // 协议版本号
    private int encrypt; // 是否加密: 是1 否0
    private int deflate; // 是否压缩: 是1 否0

    /**
     * Default Constructor, connects to one of the configured servers
     */
    public ASClient2() {

        // If every configured host refuses, connect's exception is only printed; socket then stays
        // null and any later send throws when it reaches the socket.
        getConfigure(); // 得到相应的参数

        try {
            this.connect(); // 请求服务器的连接
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor
     *
     * @param host
     *            String
     * @param port
     *            int
     */
    public ASClient2(String host, int port) {

        // The configuration is read even here, so the config arrays exist although this
        // constructor connects to the given host and port instead of the configured list.
        getConfigure(); // 得到相应的参数

        connectedTime = System.currentTimeMillis();

        handedOutCount = 0;
        handedOutSince = -1;

        handedOut = false;

        this.setHost(host);
        this.setPort(port);

        try {
            // connect2 retries without limit, so this constructor blocks until the server accepts
            // a connection.
            this.connect2(); // 请求服务器的连接
        } catch (Exception e) {
            Util
                    .formatPrintln("构造ASClient时出现的异常类型：" + errorNo);
            e.printStackTrace();
        }
    }

    /**
     * 得到相应的参数
     */
    private void getConfigure() {
        new Configuration();
        // Each server.* value is a ':'-separated list; a key with a single entry yields a
        // one-element array.
        packetType = Configuration.getInt("packet.type");
        packetKey = Configuration.getString("packet.key");
        hostString = Configuration.getString("server.host");
        portString = Configuration.getString("server.port");
        maxnumString = Configuration.getString("server.maxnum");
        minnumString = Configuration.getString("server.minnum");
        servernameString = Configuration.getString("server.servername");

        hosts = hostString.split(":"); // 数组所有的服务器IP
        ports = portString.split(":");
        maxnums = maxnumString.split(":");
        minnums = minnumString.split(":");
        servernames = servernameString.split(":");
    }

    /**
     * Sends a body-less head with request type 1 and parses the reply as sendReceive does,
     * including the mingwenLength trim when the reply is both encrypted and deflated. On any
     * failure it prints the stack trace and returns false, leaving errorNo and errorMsg as they
     * were.
     */
    public boolean sendHeartBeat() {
        // Only seven ints follow branch here, so 49 bytes are put and the last four of the 53 stay
        // zero from allocate; the whole backing array is written.
        ByteBuffer bBuffer = ByteBuffer.allocate(REQUEST_HEAD_LENGTH);
        bBuffer.order(ByteOrder.LITTLE_ENDIAN); // 设定小字节顺序
        bBuffer.put((byte) 'C').put((byte) 'J');
        bBuffer.putInt(version);// 版本号
        bBuffer.putInt(0);
        bBuffer.put((byte) encrypt); // 加密
        bBuffer.put((byte) deflate); // 压缩
        bBuffer.put((byte) 1); // 请求类型
        bBuffer.putInt(0); // funcno
        bBuffer.putInt(0); // branch
        bBuffer.putInt(0); // data chang du
        bBuffer.putInt(0); // user count
        bBuffer.putInt(0); // identify no of user
        bBuffer.putInt(0); // ming wen de chang du
        bBuffer.putInt(0); // reserve1
        bBuffer.putInt(0); // reserve2
        bBuffer.putInt(0); // reserve3
        bBuffer.flip();

        try {
            /* send head */
            OutputStream outStream = socket.getOutputStream();
            outStream.write(bBuffer.array());
            outStream.flush();

            // read response
            InputStream inStream = socket.getInputStream();
            byte recHeadBuffer[] = new byte[RESPONSE_HEAD_LENGTH];
            readFixedLenToBuffer(inStream, recHeadBuffer);
            ByteBuffer receiveBuf = ByteBuffer.wrap(recHeadBuffer);
            receiveBuf.order(ByteOrder.LITTLE_ENDIAN);

            // Skips the first ten head bytes; these locals shadow the encrypt and deflate fields,
            // so the reply's flags never change what this client sends.
            receiveBuf.position(10);
            int encrypt = receiveBuf.get();
            int deflate = receiveBuf.get();
            receiveBuf.get();
            int length = receiveBuf.getInt();
            receiveBuf.getInt();
            receiveBuf.getInt();
            receiveBuf.getInt();
            int mingwenLength2 = receiveBuf.getInt();

            // Both arrays are sized from the head before any body is read; mingwen is only filled
            // when the reply is both encrypted and deflated.
            byte bodyBuffer[] = new byte[length];
            byte mingwen[] = new byte[mingwenLength2];

            readFixedLenToBuffer(inStream, bodyBuffer);

            /*
             * if encrypted, decrypt the bodyBuffer
             */
            if (encrypt == 1) {
                bodyBuffer = desHelper.decrypt(bodyBuffer);
            }

            // With both flags set, only the first mingwenLength2 decrypted bytes hold the
            // compressed stream, so they are copied out before inflating and anything after them
            // is dropped.
            if ((encrypt == 1) && (deflate == 1)) {
                System.arraycopy(bodyBuffer, 0, mingwen, 0, mingwenLength2);
                mingwen = inflate(mingwen);
            } else if (deflate == 1) {
                bodyBuffer = inflate(bodyBuffer);
            }

            /*
             * take the plain text from mingwen if both encrypted and deflated
             */
            if ((encrypt == 1) && (deflate == 1)) {
                strAnsData = new String(mingwen, "GBK");
            } else {
                strAnsData = new String(bodyBuffer, "GBK");
            }

            // String.split drops trailing empty strings, so a final STX or SOH adds no empty row
            // or column.
            String rowArray[] = strAnsData.split(STX);

            if (rowArray.length > 0) {
                String resultStr = rowArray[0];
                String colArray[] = resultStr.split(SOH);
                // An empty error message is dropped by split, leaving one column, so errorNo and
                // errorMsg then keep their previous values.
                if (colArray.length == 2) {// 获取返回码和返回信息
                    errorNo = Integer.parseInt(colArray[0]);
                    errorMsg = colArray[1];
                }
            }

            // Row 1 holds field names and each later row holds values; rows "0 SOH ok", "name SOH
            // age", "bob SOH 30" give errorNo 0, errorMsg "ok", fields name and age, and one map
            // {name=bob, age=30}.
            if (rowArray.length >= 3) { // 获取所有字段的数据
                String fieldStr = rowArray[1];
                String fieldArray[] = fieldStr.split(SOH);

                for (int i = 0; i < fieldArray.length; i++) {
                    fieldList.add(fieldArray[i]);
                }

                for (int i = 2; i < rowArray.length; i++) {
                    // 从第三行起开始存入valueList列表
                    Map valueMap = new HashMap();
                    String valueStr = rowArray[i];
                    String valueArray[] = valueStr.split(SOH);
                    // Values are matched to names by column index; a row with fewer columns simply
                    // lacks the later keys, while one with more columns than names throws and is
                    // caught below as a failed call.
                    for (int n = 0; n < valueArray.length; n++) {
                        valueMap.put(fieldArray[n], valueArray[n]);
                    }
                    valueList.add(valueMap);
                }
                position = -1; // 位置重新置位
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a head with request type 4; unlike sendHeartBeat it ignores mingwenLength, inflates
     * the whole decrypted body and leaves position unchanged. On failure it records errorNo -1 and
     * the exception message instead of printing.
     */
    public boolean sendHeartBeat0() {

        ByteBuffer bBuffer = ByteBuffer.allocate(REQUEST_HEAD_LENGTH);

        bBuffer.order(ByteOrder.LITTLE_ENDIAN); // 设定小字节顺序

        bBuffer.put((byte) 'C').put((byte) 'J');

        bBuffer.putInt(version);// 版本号
        bBuffer.putInt(0);
        bBuffer.put((byte) encrypt); // 加密
        bBuffer.put((byte) deflate); // 压缩
        bBuffer.put((byte) 4); // 请求类型
        bBuffer.putInt(0); // funcno
        bBuffer.putInt(0); // branch

        bBuffer.putInt(0); // data chang du
        bBuffer.putInt(0); // user count
        bBuffer.putInt(0); // identify no of user
        bBuffer.putInt(0); // ming wen de chang du
        bBuffer.putInt(0); // reserve1
        bBuffer.putInt(0); // reserve2
        bBuffer.putInt(0); // reserve3

        bBuffer.flip();

        try {
            /* send head */
            OutputStream outStream = socket.getOutputStream();
            outStream.write(bBuffer.array());
            outStream.flush();
            // read response
            InputStream inStream = socket.getInputStream();
            byte recHeadBuffer[] = new byte[RESPONSE_HEAD_LENGTH];
            readFixedLenToBuffer(inStream, recHeadBuffer);
            ByteBuffer receiveBuf = ByteBuffer.wrap(recHeadBuffer);
            receiveBuf.order(ByteOrder.LITTLE_ENDIAN);

            receiveBuf.position(10);
            byte encrypt = receiveBuf.get();
            byte deflate = receiveBuf.get();
            receiveBuf.get();
            // Only the length int is read after the flags; the rest of the 45-byte head was
            // already consumed into recHeadBuffer and is ignored.
            int length = receiveBuf.getInt();
            byte bodyBuffer[] = new byte[length];
            readFixedLenToBuffer(inStream, bodyBuffer);

            /*
             * if encrypted, decrypt the bodyBuffer
             */
            if (encrypt == 1) {
                bodyBuffer = desHelper.decrypt(bodyBuffer);
            }

            /*
             * if deflated, inflate the bodyBuffer
             */
            if (deflate == 1) {
                bodyBuffer = inflate(bodyBuffer);
            }

            strAnsData = new String(bodyBuffer, "GBK");

            // 解析后台返回的数据
            String rowArray[] = strAnsData.split(STX);

            if (rowArray.length > 0) {
                String resultStr = rowArray[0];
                String colArray[] = resultStr.split(SOH);
                if (colArray.length == 2) {// 获取返回码和返回信息
                    errorNo = Integer.parseInt(colArray[0]);
                    errorMsg = colArray[1];
                }
            }

            if (rowArray.length >= 3) { // 获取所有字段的数据
                String fieldStr = rowArray[1];
                String fieldArray[] = fieldStr.split(SOH);

                for (int i = 0; i < fieldArray.length; i++) {
                    fieldList.add(fieldArray[i]);
                }

                for (int i = 2; i < rowArray.length; i++) {
                    // 从第三行起开始存入valueList列表
                    Map valueMap = new HashMap();
                    String valueStr = rowArray[i];
                    String valueArray[] = valueStr.split(SOH);

                    for (int n = 0; n < valueArray.length; n++) {
                        valueMap.put(fieldArray[n], valueArray[n]);
                    }
                    valueList.add(valueMap);
                }
            }
            return true;
        } catch (Exception E) {
            errorNo = -1;
            errorMsg = E.getMessage();
            return false;
        }
    }

    /**
     * Same exchange as sendHeartBeat0 but with request type 1, the type sendHeartBeat uses;
     * failures set errorNo to -1 and errorMsg to the exception message.
     */
    public boolean sendHeartBeat2() {

        ByteBuffer bBuffer = ByteBuffer.allocate(REQUEST_HEAD_LENGTH);

        bBuffer.order(ByteOrder.LITTLE_ENDIAN); // 设定小字节顺序

        bBuffer.put((byte) 'C').put((byte) 'J');
        bBuffer.putInt(version);// 版本号
        bBuffer.putInt(0);
        bBuffer.put((byte) encrypt); // 加密
        bBuffer.put((byte) deflate); // 压缩
        bBuffer.put((byte) 1); // 请求类型
        bBuffer.putInt(0); // funcno
        bBuffer.putInt(0); // branch
        bBuffer.putInt(0); // data chang du
        bBuffer.putInt(0); // user count
        bBuffer.putInt(0); // identify no of user
        bBuffer.putInt(0); // ming wen de chang du
        bBuffer.putInt(0); // reserve1
        bBuffer.putInt(0); // reserve2
        bBuffer.putInt(0); // reserve3

        bBuffer.flip();

        try {
            /* send head */
            OutputStream outStream = socket.getOutputStream();
            outStream.write(bBuffer.array());
            outStream.flush();
            // read response
            InputStream inStream = socket.getInputStream();
            byte recHeadBuffer[] = new byte[RESPONSE_HEAD_LENGTH];
            readFixedLenToBuffer(inStream, recHeadBuffer);
            ByteBuffer receiveBuf = ByteBuffer.wrap(recHeadBuffer);
            receiveBuf.order(ByteOrder.LITTLE_ENDIAN);

            receiveBuf.position(10);
            byte encrypt = receiveBuf.get();
            byte deflate = receiveBuf.get();
            receiveBuf.get();
            int length = receiveBuf.getInt();
            byte bodyBuffer[] = new byte[length];
            readFixedLenToBuffer(inStream, bodyBuffer);

            /*
             * if encrypted, decrypt the bodyBuffer
             */
            if (encrypt == 1) {
                bodyBuffer = desHelper.decrypt(bodyBuffer);
            }

            /*
             * if deflated, inflate the bodyBuffer
             */
            if (deflate == 1) {
                bodyBuffer = inflate(bodyBuffer);
            }

            strAnsData = new String(bodyBuffer, "GBK");

            // 解析后台返回的数据
            String rowArray[] = strAnsData.split(STX);

            if (rowArray.length > 0) {
                String resultStr = rowArray[0];
                String colArray[] = resultStr.split(SOH);
                if (colArray.length == 2) { // 获取返回码和返回信息
                    errorNo = Integer.parseInt(colArray[0]);
                    errorMsg = colArray[1];
                }
            }

            if (rowArray.length >= 3) { // 获取所有字段的数据
                String fieldStr = rowArray[1];
                String fieldArray[] = fieldStr.split(SOH);

                for (int i = 0; i < fieldArray.length; i++) {
                    fieldList.add(fieldArray[i]);
                }

                for (int i = 2; i < rowArray.length; i++) {
                    // 从第三行起开始存入valueList列表
                    Map valueMap = new HashMap();
                    String valueStr = rowArray[i];
                    String valueArray[] = valueStr.split(SOH);
                    for (int n = 0; n < valueArray.length; n++) {
                        valueMap.put(fieldArray[n], valueArray[n]);
                    }
                    valueList.add(valueMap);
                }
            }
            return true;
        } catch (Exception E) {
            errorNo = -1;
            errorMsg = E.getMessage();
            return false;
        }
    }

    /**
     * Only records host and port; no socket is opened until connect2 is called.
     */
    protected void setConnect(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * 连接字符串类型的转换为int型
     *
     * @param str
     *            String需要转换的连接字符串
     * @return int转换后的数
     */
    private int strToInt(String str) {
        // Null or non-numeric input yields 0, so a missing or bad port entry becomes port 0 rather
        // than an exception here.
        if (str == null) {
            return 0;
        }
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 创建服务器的连接
     *
     * @throws Exception
     */
    protected void connect() throws Exception {
        // Tries each configured host in order with the port at the same index, stopping at the
        // first that accepts. With hosts a:b:c, a and b are tried in the loop and their failures
        // swallowed; only c's failure reaches the caller. A ports list shorter than hosts also
        // fails inside the loop and moves on.
        int i = 0;
        while (i < hosts.length - 1) {
            try {
                socket = new Socket(hosts[i], strToInt(ports[i]));
                return;
            } catch (Exception e) {
                i++; // 尝试下一台服务器
            }
        }
        // The last host is tried outside the loop so that its exception propagates.
        socket = new Socket(hosts[hosts.length - 1], strToInt(ports[hosts.length - 1]));
    }

    /**
     * 连接到指定的服务器，失败时一直重试
     */
    protected void connect2() throws Exception {
        // Retries immediately after each failure with no delay or limit; the method returns only
        // once a socket is open.
        while (true) {
            try {
                socket = new Socket(host, port);
                return;
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * 释放服务器的连接
     */
    protected void disConnect() {
        // Any error while closing is ignored, including the NullPointerException from a socket
        // that never connected.
        try {
            socket.close();
        } catch (Exception e) {
            // 不做任何操作
        }
    }

    /**
     * keyname is format as string
     *
     * @param name
     *            String
     * @return String
     */
    public String fieldByName(String name) {
        // Returns "" when no row is selected (before next() or past the end) and null when the
        // current row has no entry for name.
        if (position < 0 || position >= valueList.size()) {
            return "";
        } else {
            Map valueMap = (Map) valueList.get(position);
            return (String) valueMap.get(name);
        }
    }

    /**
     * 读取下一行数据 to find which field's value you want to get
     *
     * @return boolean
     */
    public boolean next() {
        // Each call advances the cursor; with two rows the calls return true, true, then false,
        // and position keeps growing on further calls so fieldByName keeps returning "".
        if (valueList.size() == 0) {
            return false;
        } else {
            position++;
            if (position >= valueList.size()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * free the buffer and value of field
     */
    public void freePack() {

        // Resets request and reply state for reuse; the socket and the pool bookkeeping fields are
        // left untouched.
        branch = 0;
        funcNo = 0;
        range = 0;
        strAnsData = "";

        reqFieldList.clear();
        reqValueList.clear();

        errorNo = 0;
        errorMsg = "";

        fieldList.clear();
        valueList.clear();
        position = -1;
    }

    /**
     * 得到应答的数据包
     *
     * @return String并没有进行加密或压缩
     */
    public String getBuffer() {
        return strAnsData;
    }

    /**
     * return error No
     *
     * @return int
     */
    public int getErrorNo() {
        return errorNo;
    }

    /**
     * return error message
     *
     * @return String
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * 得到字段名称
     *
     * @param field
     *            short从0开始计数的
     * @return String字段名称
     */
    public String getFieldName(short field) {
        int num = fieldList.size();
        // Returns "" for an index at or beyond the field count; a negative index is passed on to
        // List.get, which throws.
        if (num < 0 || field >= num) {
            return "";
        } else {
            return (String) fieldList.get(field);
        }
    }

    /**
     * return field's count
     *
     * @return int
     */
    public int getFieldNum() {
        return fieldList.size();
    }

    /**
     * send information that you environmental variable is to send to server,
     * and receive response from server, then put after analysising response
     * packet to value list exception: failture of cipher process failture of
     * deflate process failture of send message failture of read message
     *
     * @throws Exception
     */
    public void sendReceive() throws Exception {
        // range must match both queued lists; otherwise errorNo becomes DEFAULT_ERRORNO, errorMsg
        // is set and nothing is written to the socket.
        if (range != reqFieldList.size()) {
            errorNo = DEFAULT_ERRORNO;
            errorMsg = "请求字段数量不足";
            return;
        }

        if (range != reqValueList.size()) {
            errorNo = DEFAULT_ERRORNO;
            errorMsg = "请求值数量不足";
            return;
        }

        StringBuilder builder = new StringBuilder();

        // Each field is followed by SOH, then STX, then each value followed by SOH, then STX;
        // fields a, b with values 1, 2 give "a SOH b SOH STX 1 SOH 2 SOH STX". With range 0 the
        // body is empty.
        if (range > 0) {

            for (int i = 0; i < reqFieldList.size(); i++) {
                String field = (String) reqFieldList.get(i);
                builder.append(field + SOH);
            }

            builder.append(STX);

            for (int i = 0; i < reqValueList.size(); i++) {
                String value = (String) reqValueList.get(i);
                builder.append(value + SOH);
            }

            builder.append(STX);
        }

        byte data[] = builder.toString().getBytes("GBK");
        // Stays 0 unless encryption is on; then it records the length of the possibly compressed
        // data before DES, mirroring the trim applied to replies below.
        int mingwenLength = 0;

        try {
            // Compression runs before encryption, the reverse of the order used when decoding the
            // reply.
            if (deflate == 1) {
                data = deflate(data);
            }

            if (encrypt == 1) {
                mingwenLength = data.length;
                data = desHelper.encrypt(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        // Head and body go into one buffer so they leave in a single write call.
        ByteBuffer bBuffer = ByteBuffer
                .allocate(REQUEST_HEAD_LENGTH + data.length);

        bBuffer.order(ByteOrder.LITTLE_ENDIAN); // 设定小字节顺序

        bBuffer.put((byte) 'C').put((byte) 'J');
        bBuffer.putInt(version);// 版本号
        bBuffer.putInt(0);
        bBuffer.put((byte) encrypt); // 加密
        bBuffer.put((byte) deflate); // 压缩

        bBuffer.put((byte) 2); // 请求类型
        bBuffer.putInt(funcNo);
        bBuffer.putInt(branch);

        // The size after compression and encryption, i.e. the byte count that follows the head.
        bBuffer.putInt(data.length);
        bBuffer.putInt(0); // user count
        bBuffer.putInt(0); // identify no of user
        bBuffer.putInt(0);
        // Sits at offset 37 of the head: 21 bytes up to branch, then the length int and three zero
        // ints.
        bBuffer.putInt(mingwenLength); // ming wen de chang du
        bBuffer.putInt(123); // reserve1
        bBuffer.putInt(123); // reserve2
        bBuffer.putInt(123); // reserve3
        bBuffer.put(data); // sending data

        bBuffer.flip();

        /* send head and data */
        OutputStream outStream = socket.getOutputStream();
        outStream.write(bBuffer.array());
        outStream.flush();


        // read response
        InputStream inStream = socket.getInputStream();
        byte recHeadBuffer[] = new byte[RESPONSE_HEAD_LENGTH];
        readFixedLenToBuffer(inStream, recHeadBuffer);
        ByteBuffer receiveBuf = ByteBuffer.wrap(recHeadBuffer);
        receiveBuf.order(ByteOrder.LITTLE_ENDIAN);

        // Response flags are read into locals that shadow the fields, so the client keeps sending
        // with its own settings.
        receiveBuf.position(10);
        int encrypt = receiveBuf.get();
        int deflate = receiveBuf.get();
        receiveBuf.get();
        int length = receiveBuf.getInt();
        receiveBuf.getInt();
        receiveBuf.getInt();
        receiveBuf.getInt();
        int mingwenLength2 = receiveBuf.getInt();

        byte bodyBuffer[] = new byte[length];
        byte mingwen[] = new byte[mingwenLength2];

        readFixedLenToBuffer(inStream, bodyBuffer);

        /*
         * if encrypted, decrypt the bodyBuffer
         */
        if (encrypt == 1) {
            bodyBuffer = desHelper.decrypt(bodyBuffer);
        }

        // With both flags set the decrypted body is cut to mingwenLength2 bytes before inflating;
        // with deflate alone the whole body is inflated.
        if ((encrypt == 1) && (deflate == 1)) {
            System.arraycopy(bodyBuffer, 0, mingwen, 0, mingwenLength2);
            mingwen = inflate(mingwen);
        } else if (deflate == 1) {
            bodyBuffer = inflate(bodyBuffer);
        }

        /*
         * take the plain text from mingwen if both encrypted and deflated
         */
        if ((encrypt == 1) && (deflate == 1)) {
            strAnsData = new String(mingwen, "GBK");
        } else {
            strAnsData = new String(bodyBuffer, "GBK");
        }

        // 解析后台返回的数据
        String rowArray[] = strAnsData.split(STX);

        if (rowArray.length > 0) {
            String resultStr = rowArray[0];
            String colArray[] = resultStr.split(SOH);
            if (colArray.length == 2) { // 获取返回码和返回信息
                errorNo = Integer.parseInt(colArray[0]);
                errorMsg = colArray[1];
            }
        }

        // Appends to fieldList and valueList; a value row with more columns than names throws out
        // of this method.
        if (rowArray.length >= 3) { // 获取所有字段的数据
            String fieldStr = rowArray[1];
            String fieldArray[] = fieldStr.split(SOH);

            for (int i = 0; i < fieldArray.length; i++) {
                fieldList.add(fieldArray[i]);
            }

            for (int i = 2; i < rowArray.length; i++) {
                // 从第三行起开始存入valueList列表
                Map valueMap = new HashMap();
                String valueStr = rowArray[i];
                String valueArray[] = valueStr.split(SOH);
                for (int n = 0; n < valueArray.length; n++) {
                    valueMap.put(fieldArray[n], valueArray[n]);
                }
                valueList.add(valueMap);
            }
            // Reset so the caller's first next() selects row 0 of the new data.
            position = -1; // 位置重新置位
        }
    }

    /**
     * Builds and writes the same type-2 request as sendReceive but reads nothing back, so on
     * success errorNo, errorMsg and the reply lists are not touched.
     */
    public void sendOnly() throws Exception {
        if (range != reqFieldList.size()) {
            errorNo = DEFAULT_ERRORNO;
            errorMsg = "请求字段数量不足";
            return;
        }

        if (range != reqValueList.size()) {
            errorNo = DEFAULT_ERRORNO;
            errorMsg = "请求值数量不足";
            return;
        }

        StringBuilder builder = new StringBuilder();

        if (range > 0) {

            for (int i = 0; i < reqFieldList.size(); i++) {
                String field = (String) reqFieldList.get(i);
                builder.append(field + SOH);
            }

            builder.append(STX);

            for (int i = 0; i < reqValueList.size(); i++) {
                String value = (String) reqValueList.get(i);
                builder.append(value + SOH);
            }

            builder.append(STX);
        }

        byte data[] = builder.toString().getBytes("GBK");

        if (deflate == 1) {
            data = deflate(data);
        }
        if (encrypt == 1) {
            data = desHelper.encrypt(data);
        }

        ByteBuffer bBuffer = ByteBuffer.allocate(REQUEST_HEAD_LENGTH+ data.length);

        bBuffer.order(ByteOrder.LITTLE_ENDIAN); // 设定小字节顺序

        bBuffer.put((byte) 'C').put((byte) 'J');
        bBuffer.putInt(version);// 版本号
        bBuffer.putInt(0);
        bBuffer.put((byte) encrypt); // 加密
        bBuffer.put((byte) deflate); // 压缩

        bBuffer.put((byte) 2); // 请求类型
        bBuffer.putInt(funcNo);
        bBuffer.putInt(branch);

        // Unlike sendReceive, no mingwenLength is sent: every int after the body length is written
        // as 0, even when the body is encrypted.
        bBuffer.putInt(data.length);

        bBuffer.putInt(0); // user count
        bBuffer.putInt(0); // identify no of user
        bBuffer.putInt(0); // ming wen de chang du
        bBuffer.putInt(0); // reserve1
        bBuffer.putInt(0); // reserve2
        bBuffer.putInt(0); // reserve3
        bBuffer.putInt(0);

        bBuffer.put(data); // sending data

        bBuffer.flip();

        /* send head and data */
        OutputStream outStream = socket.getOutputStream();
        outStream.write(bBuffer.array());
        outStream.flush();
    }

    /**
     * set the field
     *
     * @param field
     *            String
     */
    public void setField(String field) {
        // Order matters: the n-th field is sent with the n-th value given to setValue.
        reqFieldList.add(field);
    }

    /**
     * set the branch and function no
     *
     * @param branch
     *            int
     * @param funcNo
     *            int
     */
    public void setHead(int branch, int funcNo) {
        this.branch = branch;
        this.funcNo = funcNo;
    }

    /**
     * set the range
     *
     * @param range
     *            int
     */
    public void setRange(int range) {
        // Also clears the previous reply text, so getBuffer returns "" until the next reply is
        // parsed.
        this.range = range;
        strAnsData = "";
    }

    /**
     * set the value
     *
     * @param value
     *            String
     */
    public void setValue(String value) {
        reqValueList.add(value);
    }

    /**
     * 读取固定长度到byte数组中
     *
     * @param inStream
     *            InputStream 输入流
     * @param buffer
     *            byte[] 保存到该缓冲区
     * @throws Exception
     */
    private void readFixedLenToBuffer(InputStream inStream, byte[] buffer)
            throws Exception {
        // Loops on read until the buffer is full, since one read may return fewer bytes than
        // asked; a zero-length buffer returns after a single read of 0 bytes.
        int count = 0;
        int remainLength = buffer.length;
        int bufLength = buffer.length;
        int readLength = 0;

        while (true) {
            count = inStream.read(buffer, readLength, remainLength);
            // End of stream before the buffer is full is an error; a 45-byte head cut off after 20
            // bytes throws here.
            if (count == -1) {
                if (readLength != bufLength) {
                    throw new Exception("读取数据出错，不正确的数据结束");
                }
            }

            readLength += count;

            if (readLength == bufLength) {
                break;
            } else {
                remainLength = bufLength - readLength;
            }
        }
    }

    /**
     * 对数据进行加密
     *
     * @param data
     *            byte[] 用于定义X-OR运算的输入数据
     * @return byte[] 加密后数据
     * @throws Exception
     */
    private byte[] encrypt(byte[] data) throws Exception {
        // XORs each byte with the key digest, repeating the digest: with a digest of length k,
        // byte i uses digest byte i mod k. Because XOR undoes itself, decrypt is the same
        // operation.
        byte[] passwordBuffer = SecurityHelper.getMD5(packetKey);
        int passwordLength = passwordBuffer.length;

        byte[] resultBuffer = new byte[data.length];

        int pos = 0;
        for (int i = 0; i < data.length; i++) {
            // pos restarts at each multiple of the digest length, so it never runs past the
            // digest.
            if ((i % passwordLength) == 0) {
                pos = 0;
            }
            resultBuffer[i] = (byte) (data[i] ^ passwordBuffer[pos++]);
        }
        return resultBuffer;
    }

    /**
     * 对数据进行解密
     *
     * @param data
     *            byte[] 用于定义X-OR算法的输入数据
     * @return byte[] 解密后数据
     * @throws Exception
     */
    private byte[] decrypt(byte[] data) throws Exception {
        // Applying the same repeating XOR as encrypt restores the original bytes.
        byte[] passwordBuffer = SecurityHelper.getMD5(packetKey);
        int passwordLength = passwordBuffer.length;

        byte[] resultBuffer = new byte[data.length];
        int pos = 0;
        for (int i = 0; i < data.length; i++) {
            if ((i % passwordLength) == 0) {
                pos = 0;
            }
            resultBuffer[i] = (byte) (data[i] ^ passwordBuffer[pos++]);
        }
        return resultBuffer;
    }

    /**
     * 数据压缩
     *
     * @param data
     *            byte[]数据
     * @return byte[]数据
     */
    private byte[] deflate(byte[] data) throws IOException {
        // close() finishes the deflate stream and writes its remaining data into bos, so it must
        // come before toByteArray or the output is cut short.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream zos = new DeflaterOutputStream(bos);
        zos.write(data);
        zos.close();

        return bos.toByteArray();
    }

    /**
     * 数据解压
     *
     * @param bodyData byte[]
     * @return byte[]
     * @throws IOException
     */
    private byte[] inflate(byte[] bodyData) throws IOException {
        // close() flushes any remaining inflated bytes into bos, so it must precede toByteArray.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InflaterOutputStream zos = new InflaterOutputStream(bos);
        zos.write(bodyData);
        zos.close();

        return bos.toByteArray();
    }

    public String getHost() {
        return host;
    }

    private void setHost(String h) {
        host = h;
    }

    public int getPort() {
        return port;
    }

    private void setPort(int p) {
        port = p;
    }

    private void setpacketType(int packetType) {
        this.packetType = packetType;
    }

    private int getpacketType() {
        return packetType;
    }

    /**
     * 归还Brokerage Pool中的Client对象,相比于closeAndRemove，close3不减少连接池中的socket数量
     */
    protected void close3() {
        // 在连接池的同步对象上加锁后归还连接
        synchronized (this.getSmallpool().getSyncObj()) {
            // Returns this client to the pool for reuse: the socket stays open, request state is
            // cleared, it moves from the used list to the unused list and one waiting thread is
            // woken, all under the pool's sync object, which notify() requires.
            freePack();
            setHandedOut(false);

            // 从usedSocketList列表中去掉
            this.getSmallpool().getUsedSocketList().remove(this);
            // 在unusedSocketList列表中添加该client
            this.getSmallpool().getUnsedSocketList().add(this);

            // 唤醒一个等待使用socket连接的线程
            this.getSmallpool().getSyncObj().notify();
        }
    }

    /**
     * 归还Brokerage Pool中的Client对象
     */
    protected synchronized void closeInCheckUsedSocketListThread() {
        // Same return-to-pool steps as close3 but locked on this client, not the pool's sync
        // object; notify() on that object throws IllegalMonitorStateException unless the calling
        // thread already holds its monitor.
        freePack();
        setHandedOut(false);
        // 从usedSocketList列表中去掉
        this.getSmallpool().getUsedSocketList().remove(this);
        // 在unusedSocketList列表中添加该client
        this.getSmallpool().getUnsedSocketList().add(this);
        // 唤醒一个等待使用socket连接的线程
        this.getSmallpool().getSyncObj().notify();
    }

    /**
     * 关闭连接，并同时从usedSocketList列表中去除该connect，
     * 并在currentPoolSize中减去一个连接数
     */
    protected void closeAndRemove() {
        // 在连接池的同步对象上加锁后关闭连接
        synchronized (this.getSmallpool().getSyncObj()) {
            // Discards this client instead of returning it: the socket is closed, the client
            // leaves the used list without joining the unused list, and the pool size drops by one
            // before a waiter is woken.
            freePack();
            disConnect();

            // 从usedSocketList列表中去掉
            this.getSmallpool().getUsedSocketList().remove(this);
            // 连接池中的socket数量减1
            this
                    .getSmallpool().setCurrentPoolSize(
                    this.getSmallpool().getCurrentPoolSize() - 1);

            // 唤醒一个等待使用socket连接的线程
            this.getSmallpool().getSyncObj().notify();
        }
    }

    /**
     * 关闭连接，并同时从usedSocketList列表中去除该connect，
     * 并在currentPoolSize中减去一个连接数
     */
    protected synchronized void closeAndRemove2() {

        // Same removal as closeAndRemove, but locked on this client rather than the pool's sync
        // object, and no waiting thread is woken.
        freePack();
        disConnect();

        // 从usedSocketList列表中去掉
        this.getSmallpool().getUsedSocketList().remove(this);
        // 连接池中的socket数量减1
        this.getSmallpool().setCurrentPoolSize(
                this.getSmallpool().getCurrentPoolSize() - 1);
        // 不唤醒等待使用socket连接的线程
    }

    /**
     * 该方法为提供给外用的释放资源接口，依次调用freePack和disConnect
     */
    public void close() {
        // For use outside the pool: clears state and closes the socket without updating any pool
        // list or size.
        freePack();
        disConnect();
    }

    protected long getConnectedTime() {
        return connectedTime;
    }

    protected void setConnectedTime(long connectedTime) {
        this.connectedTime = connectedTime;
    }

    protected boolean isHandedOut() {
        return handedOut;
    }

    protected void setHandedOut(boolean handedOut) {
        // Lending (true) bumps handedOutCount and stamps handedOutSince; returning (false) leaves
        // both as they were.
        this.handedOut = handedOut;
        if (handedOut) {
            handedOutCount++;
            handedOutSince = System.currentTimeMillis();
        }
    }

    protected long getHandedOutCount() {
        return handedOutCount;
    }

    protected long getHandedOutSince() {
        return handedOutSince;
    }

    protected void setHandedOutCount(int handedOutCount) {
        this.handedOutCount = handedOutCount;
    }

    protected void setHandedOutSince(long handedOutSince) {
        this.handedOutSince = handedOutSince;
    }

    protected SmallPool getSmallpool() {
        return smallpool;
    }

    protected void setSmallpool(SmallPool smallpool) {
        this.smallpool = smallpool;
    }

    /**
     * Takes host and port from the arguments or falls back to built-in defaults, sends an empty
     * type-2 request with branch 10 and function 1, then prints the reply text once per data row.
     */
    public static void main(String args[]) {
        // 命令行参数: 服务器地址 端口
        ASClient2 as = new ASClient2(args.length > 0 ? args[0] : "10.245.5.44",
                args.length > 1 ? Integer.parseInt(args[1]) : 7000);
        // maxnumString and maxnums come from the configuration read in the constructor, not from
        // the arguments.
        System.out.println(as.maxnumString);
        System.out.println(as.maxnumString);
        System.out.println(as.maxnums[0]);
        as.setHead(10, 1);
        as.setRange(0);
        try {
            as.sendReceive();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getBuffer returns the whole reply, not the current row, so the same text is printed once
        // per row.
        while (as.next()) {
            {
                System.out.println(as.getBuffer());
            }

        }
        // Together these two calls do what close() does.
        as.freePack();
        as.disConnect();
    }

    protected Long getClientID() {
        return clientID;
    }

    protected void setClientID(Long clientID) {
        this.clientID = clientID;
    }

}
