/*
 * Holds per-network parameters for in-call pings, keyed by an MCC/MNC string, and converts a map
 * of them to and from one text form. Each record is written as
 * mccmnc,freq,size,sendInAllStates,fastDormancySize, and records are joined by ';'.
 * createDefaultMap and DEFAULT_IN_CALL_EW_PARAMS describe the same single default entry under key
 * "0".
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class InCallEwParamsData {
    private static final String TAG = "InCallEwParamsData";

    public static final long DEFAULT_FREQ = 2500L;
    public static final int DEFAULT_SIZE = 0;
    public static final boolean DEFAULT_SEND_IN_ALL_STATES = false;
    public static final int DEFAULT_FAST_DORMANCY_SIZE = 512;
    public static final String DEFAULT_MCC_MNC = "0";
    /**
     * Evaluates to "0,2500,0,false,512", the same layout encodeInCallEwParams writes, so decoding
     * it gives the same content as createDefaultMap.
     */
    public static final String DEFAULT_IN_CALL_EW_PARAMS = DEFAULT_MCC_MNC + ","
            + DEFAULT_FREQ + "," + DEFAULT_SIZE + "," + DEFAULT_SEND_IN_ALL_STATES
            + "," + DEFAULT_FAST_DORMANCY_SIZE;

    final long freq;
    final int size;
    final boolean sendInAllStates;
    final int fastDormancySize;

    public InCallEwParamsData() {
        this(DEFAULT_FREQ, DEFAULT_SIZE, DEFAULT_SEND_IN_ALL_STATES,
                DEFAULT_FAST_DORMANCY_SIZE);
    }

    public InCallEwParamsData(long freq, int size, boolean sendInAllStates,
            int fastDormancySize) {
        this.freq = freq;
        this.size = size;
        this.sendInAllStates = sendInAllStates;
        this.fastDormancySize = fastDormancySize;
    }

    public static Map<String, InCallEwParamsData> createDefaultMap() {
        Map<String, InCallEwParamsData> result = new HashMap<String, InCallEwParamsData>(2);
        result.put(DEFAULT_MCC_MNC, new InCallEwParamsData());
        return result;
    }

    /**
     * Entry order follows the map's key iteration, which a HashMap does not define. A null value
     * still adds its ';' separator but no record. An empty map yields "". For example, the default
     * map encodes to "0,2500,0,false,512".
     */
    public static String encodeInCallEwParams(Map<String, InCallEwParamsData> params) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : params.keySet()) {
            if (!first) {
                sb.append(";");
            } else {
                first = false;
            }
            InCallEwParamsData data = params.get(key);
            if (data != null) {
                sb.append(key).append(",");
                sb.append(data.freq).append(",");
                sb.append(data.size).append(",");
                sb.append(data.sendInAllStates).append(",");
                sb.append(data.fastDormancySize);
            }
        }
        return sb.toString();
    }

    /**
     * Splits on both ';' and ',', so record boundaries are not checked; only the total token count
     * must be a multiple of 5. For example, "0,2500,0,false,512;310,3000,256,true,1024" gives 10
     * tokens and two entries. An empty string gives 0 tokens and an empty map. A bad count is
     * logged and also gives an empty map. Non-numeric fields throw NumberFormatException, any text
     * other than "true" (any case) parses as false, and a repeated key keeps the last record.
     */
    public static Map<String, InCallEwParamsData> decodeInCallEwParams(String inCallEwParams) {
        Map<String, InCallEwParamsData> result = new HashMap<String, InCallEwParamsData>();
        StringTokenizer tokenizer = new StringTokenizer(inCallEwParams, ";,");
        int tokenCount = tokenizer.countTokens();

        if ((tokenCount % 5) == 0) {
            while (tokenizer.hasMoreTokens()) {
                String mccmnc = tokenizer.nextToken();
                long freq = Long.parseLong(tokenizer.nextToken());
                int size = Integer.parseInt(tokenizer.nextToken());
                boolean sendInAllStates = Boolean.parseBoolean(tokenizer.nextToken());
                int fastDormancySize = Integer.parseInt(tokenizer.nextToken());

                result.put(mccmnc, new InCallEwParamsData(freq, size, sendInAllStates,
                        fastDormancySize));
            }
        } else {
            OLog.e(TAG, "invalid InCallEwParamsData: " + inCallEwParams);
        }

        return result;
    }
}
