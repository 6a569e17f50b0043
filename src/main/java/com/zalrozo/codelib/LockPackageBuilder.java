/*
 * Turns a signed key file and the hex report a lock sends into hex-encoded frames for that lock,
 * and reads a few values or codes straight from the key file. Most methods split the key file into
 * a JSON body and a trailing 32-character signature, verify it, parse the JSON into a map, and go
 * on only when its returnCode matches the OK result code. Most frame builders fill a fresh
 * DeviceInfo from that map, the caller's arguments and a ReceivedPackage parsed from the lock's
 * hex report. They then pass it to OtaPacketBuilder and hex-encode the bytes. Every method is
 * static and no state is shared between calls.
 */
package com.zalrozo.codelib;

import com.zalrozo.codelib.security.SignatureVerifier;
import com.zalrozo.codelib.bluetoothKeyUtils.BaseUtils;
import com.zalrozo.ota.OtaHexCodec;
import com.zalrozo.codelib.bluetoothKeyUtils.OtaPacketBuilder;
import com.zalrozo.codelib.codegen.DynamicCodeGenerator;
import com.zalrozo.codelib.model.DeviceInfo;
import com.zalrozo.codelib.model.ReceivedPackage;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Has no fields and only static methods. The frame builders that read a key file return null when
 * its signature fails or its returnCode is not OK. They return "500" when a supplied ctrKey or
 * serial fails its digest check, and otherwise the hex of the built frame. A key file shorter than
 * 32 characters makes substring throw StringIndexOutOfBoundsException in every such method.
 */
public class LockPackageBuilder {


    //获取门锁序列号
    public static String parseLockSn(String keyFile) {
        // A keyFile ends with a 32-character signature over everything before it. For a
        // 132-character keyFile, md5 is the last 32 characters and json is the first 100.
        String md5 = keyFile.substring(keyFile.length() - 32);
        String json = keyFile.substring(0, keyFile.length() - 32);

        // A signature mismatch returns null before the JSON is parsed, so no field is ever read
        // from a body that failed verification.
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        Map<String, Object> map = BaseUtils.dispose(json);
        String lockSn = null;
        // The serial number is read only when returnCode is present and its text equals the OK
        // code. A missing returnCode or any other value leaves lockSn null. An OK code with no
        // lockSn entry would throw NullPointerException at toString.
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            lockSn = map.get("lockSn").toString();
        }
        return lockSn;
    }

//    载密钥包
//    keyFile:密钥文件
    public static String buildKeyPackage(String keyFile,int openType,String ctrKey){
        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        // Unlike the builders below, this one never checks returnCode and parses no lock report.
        // Any verified key file is used, as long as it has lockSn and secretKey entries, plus
        // mainKey when ctrKey is empty.
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        Map<String, Object> map = BaseUtils.dispose(json);
        DeviceInfo deviceInfo = new DeviceInfo();
        // openType is stored as the frame sequence. The other key-file builders take the sequence
        // from the lock's reported package instead.
        deviceInfo.setSequence(openType);
        deviceInfo.setLockSn(map.get("lockSn").toString());
        String mainKey = null;
        // A null or empty ctrKey means the main key comes from the key file. Otherwise ctrKey must
        // carry the key, and the key file's mainKey entry is not read at all.
        if(ctrKey == null || "".equals(ctrKey)){
            //获取密钥明文
            mainKey = map.get("mainKey").toString();
        }else{
            // ctrKey needs at least one character before its 32-character digest. A length of
            // exactly 32 would leave an empty key part, so it is rejected with "500" like anything
            // shorter.
            if(ctrKey.length()<=32){
                return "500";
            }
            try {
                // ctrKey is split into key text plus digest. For a 40-character ctrKey, the first
                // 8 characters are the candidate key and the last 32 must equal BaseUtils.MD5 of
                // those 8.
                mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                String md5Key = BaseUtils.MD5(mainKey, "");
                String srcKey = ctrKey.substring(ctrKey.length() - 32);
                // The check uses case-sensitive String.equals, so the digest inside ctrKey must
                // match the exact letter case that BaseUtils.MD5 returns.
                if(md5Key.equals(srcKey)){
                    // The key text is decoded only after its digest matches. It goes through
                    // OtaHexCodec.hexToBytes, and the bytes become a String using the platform
                    // default charset.
                    mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                }else{
                    return "500";
                }
            } catch (NoSuchAlgorithmException e) {
                //MD5不可用时不设置主密钥
                mainKey = null;
            }

        }
        // When mainKey is null, setMainKey is skipped and DeviceInfo keeps whatever main key it
        // starts with.
        if(mainKey != null){
            deviceInfo.setMainKey(mainKey);
        }

        // The key file's secretKey fills both the secret key and the auth key; most key-file
        // builders below repeat this pairing.
        deviceInfo.setSecretKey(map.get("secretKey").toString());
        deviceInfo.setAuthKey(map.get("secretKey").toString());
        // The three numbers go to buildEncryptedFrame unchanged, and the resulting bytes are
        // returned as hex through OtaHexCodec.
        byte[] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 3, 4);
        return OtaHexCodec.bytesToHex(bytes);
    }

    //生成限时授权码
    public static String generateTimedCode(String keyFile,long landlordTime){
        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        // A code is produced only for an OK returnCode; any other outcome falls through to the
        // null at the end.
        Map<String, Object> map = BaseUtils.dispose(json);
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            // timeZone is used as whole hours and must be integer text; Integer.parseInt throws
            // NumberFormatException otherwise.
            int timeZone = Integer.parseInt(map.get("timeZone").toString());
            // 600,000 ms is ten minutes, the width of one time step.
            int timeUnit = 600000;
            // The step index is (landlordTime + timeZone × 3,600,000) / 600,000 using long integer
            // division. For landlordTime 1,000,000,000,000 and timeZone 8 this is
            // 1,028,800,000,000 / 600,000 = 1,714,666, and any time in the same ten-minute window
            // gives the same index. The 1000L makes the millisecond product long. mainKey, lockSn,
            // the bytes of "00" and the constants 20 and 0 go to the generator unchanged.
            String timedCode = DynamicCodeGenerator.generateByTimeStep(map.get("mainKey").toString(), 20, 0,
                    map.get("lockSn").toString(), "00".getBytes(), (landlordTime + (timeZone * 60 * 60 * 1000L))/ timeUnit);
            return timedCode;
        }

        return null;
    }





//     获取临时数据载密钥包
//     landlordTime 房东时间
//     keyFile:密钥文件
    public static String buildFullPackage(String lockWatch,String keyFile,int type,int openType,long startTime,int useCount,long uploadTime,int offLine ,long landlordTime,String ctrKey){
        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        Map<String, Object> map = BaseUtils.dispose(json);
        // lockWatch is the lock's report as hex. ReceivedPackage supplies the sequence, the secure
        // flag and the version fields that choose the frame type below. It is parsed before
        // returnCode is checked.
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            DeviceInfo deviceInfo = new DeviceInfo();
            // The sequence echoes the one the lock reported, not a caller value.
            deviceInfo.setSequence(rp.getSequence());
            deviceInfo.setLockSn(map.get("lockSn").toString());
            String mainKey = null;
            // Same ctrKey rule as in buildKeyPackage. An empty ctrKey uses the key file's mainKey;
            // otherwise it must be key text plus a 32-character digest, and a short or mismatched
            // value returns "500".
            if(ctrKey == null || "".equals(ctrKey)){
                //获取密钥明文
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }

            deviceInfo.setSecretKey(map.get("secretKey").toString());
            deviceInfo.setAuthKey(map.get("secretKey").toString());
            // timeZone and landlordSerial must be integer text; Integer.parseInt throws
            // NumberFormatException otherwise, and a missing entry throws NullPointerException at
            // toString.
            deviceInfo.setTimeZoneOffset(Integer.parseInt(map.get("timeZone").toString()));
            deviceInfo.setCounter(Integer.parseInt(map.get("landlordSerial").toString()));
            // landlordTime is stored unchanged as the frame timestamp, and startTime fills both
            // the start-time and valid-from fields.
            deviceInfo.setTimestamp(landlordTime);
            deviceInfo.setPeriodType(type);
            deviceInfo.setRepeatType(openType);
            deviceInfo.setStartTime(startTime);
            deviceInfo.setValidFrom(startTime);
            // As these setters map them, useCount goes into the period-start field, type into
            // period type, openType into repeat type and offLine into the offline flag.
            deviceInfo.setPeriodStart(useCount);
            deviceInfo.setUploadTime(uploadTime);
            deviceInfo.setSecure(rp.isSecure());
            deviceInfo.setOffline(offLine);
            byte [] bytes;
            // Within this method a lock reporting the secure flag always gets an encrypted frame;
            // only the code argument varies with lock type and version.
            if(rp.isSecure()){
                int mVersion = rp.getVersion();
                int code = 0;
                // 0x103 * 256 is 66,304 (0x10300). Only a key file whose lockType equals this
                // literal, with a reported version below 66,304, gets code 4. A version of exactly
                // 66,304, or any other lock type, gets code 3.
                if (map.get("lockType").toString().equals("M300") && mVersion < 0x103 * 256) {
                    code = 4;
                } else {
                    code = 3;
                }
                bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, code, 1, 6);
            }else{
                // Non-secure locks are split by firmware fields. Major 2 with minor at most 3, or
                // major 3 with minor 0 or 1, in both cases with version below 13, gets a command
                // frame. For example, major 2, minor 3, version 12 takes this branch, while major
                // 3, minor 2, or any version of 13 or more, gets a secure frame.
                if((rp.getMajorVersion() == 2&&(rp.getMinorVersion()<=3) && (rp.getVersion()<13))||(rp.getMajorVersion() == 3&&(rp.getMinorVersion()==0||rp.getMinorVersion() == 1)&&(rp.getVersion()<13))){
                    bytes = OtaPacketBuilder.buildCommandFrame(deviceInfo, 4, 1, 6);
                }else{
                    bytes = OtaPacketBuilder.buildSecureFrame(deviceInfo, 4, 1, 6);
                }
            }
            return OtaHexCodec.bytesToHex(bytes);
        }
        return null;
    }




    /**
     * 构建响应包
     * responseMac 1 -> 0x11
     * responseMac 2 -> 0x12
     */
    //mac: 0x11/0x12
    public static String buildResponsePackage(String lockWatch,String keyFile,int responseMac,String ctrKey){
        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        // The lock's report is parsed first, then returnCode is checked, and only then the
        // responseMac range. So a non-OK key file returns null whatever responseMac is.
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        Map<String, Object> map = BaseUtils.dispose(json);
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            // Only selectors 1 and 2 are accepted; anything else returns null before any key
            // handling.
            if(!(responseMac == 1 || responseMac == 2)){
                return null;
            }
            // Adding 0x10 turns the selector into the frame's last argument: 1 becomes 17 (0x11)
            // and 2 becomes 18 (0x12).
            responseMac = responseMac+0x10;
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setSequence(rp.getSequence());
            deviceInfo.setLockSn(map.get("lockSn").toString());
            String mainKey = null;
            if(ctrKey == null || "".equals(ctrKey)){
                //获取密钥明文
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }

            deviceInfo.setSecretKey(map.get("secretKey").toString());
            deviceInfo.setAuthKey(map.get("secretKey").toString());
            deviceInfo.setTimeZoneOffset(Integer.parseInt(map.get("timeZone").toString()));
            deviceInfo.setCounter(Integer.parseInt(map.get("landlordSerial").toString()));
            // This frame is stamped with the current time in whole seconds since the epoch,
            // truncated by integer division, instead of a caller-supplied time.
            long currentTime = System.currentTimeMillis()/1000L;
            deviceInfo.setTimestamp(currentTime);
            byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 3, 3, responseMac);
            return OtaHexCodec.bytesToHex(bytes);
        }
        return null;
    }



    //构建开闭锁时间包
    public static String buildTimedPackage(String lockWatch,String keyFile,long landlordTime,String ctrKey) {

        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        // Fills the same key, time-zone and counter fields as buildFullPackage, but without the
        // schedule fields. It always builds an encrypted frame, whatever the lock's secure flag.
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        Map<String, Object> map = BaseUtils.dispose(json);
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setSequence(rp.getSequence());
            deviceInfo.setLockSn(map.get("lockSn").toString());
            String mainKey = null;
            if(ctrKey == null || "".equals(ctrKey)){
                //获取密钥明文
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }

            deviceInfo.setSecretKey(map.get("secretKey").toString());
            deviceInfo.setAuthKey(map.get("secretKey").toString());
             deviceInfo.setTimeZoneOffset(Integer.parseInt(map.get("timeZone").toString()));
             deviceInfo.setCounter(Integer.parseInt(map.get("landlordSerial").toString()));
            // landlordTime is stored unchanged as the timestamp.
            deviceInfo.setTimestamp(landlordTime);
            int mVersion = rp.getVersion();
            byte [] bytes;
            int code = 0;
            // Same threshold as in buildFullPackage: the listed lockType with a version below
            // 66,304 gets code 4, and everything else gets code 3. The two branches differ only in
            // that code.
            if (map.get("lockType").toString().equals("M300") && mVersion < 0x103 * 256) {
                code = 4;
                bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, code, 1, 3);
            } else {
                code = 3;
                bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, code, 1, 3);
            }

            return OtaHexCodec.bytesToHex(bytes);
        }
        return null;
    }



    //构建时间包
    //mac:0x01
    public static String buildSecurePackage(String lockWatch,String keyFile,String ctrKey) {

        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        Map<String, Object> map = BaseUtils.dispose(json);
        // Unlike buildTimedPackage, no timestamp is set here; the frame carries keys, time zone,
        // counter and the secure flag.
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setSequence(rp.getSequence());
            deviceInfo.setLockSn(map.get("lockSn").toString());
            String mainKey = null;
            if(ctrKey == null || "".equals(ctrKey)){
                //获取密钥明文
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }

            deviceInfo.setSecretKey(map.get("secretKey").toString());
            deviceInfo.setAuthKey(map.get("secretKey").toString());


            deviceInfo.setTimeZoneOffset(Integer.parseInt(map.get("timeZone").toString()));
            deviceInfo.setCounter(Integer.parseInt(map.get("landlordSerial").toString()));
            // The secure flag is copied into DeviceInfo from the same report that drives the
            // branch below, so the builder and the branch agree.
            deviceInfo.setSecure(rp.isSecure());
            //判断支持安全协议
            if(rp.isSecure()){
                // A secure lock gets an encrypted frame and the method returns at once. The
                // firmware test below runs only for non-secure locks.
                return OtaHexCodec.bytesToHex(OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 1, 1));
            }
            // Same firmware split as in buildFullPackage, with last argument 1 instead of 6.
            if((rp.getMajorVersion() == 2&&(rp.getMinorVersion()<=3) && (rp.getVersion()<13))||(rp.getMajorVersion() == 3&&(rp.getMinorVersion()==0||rp.getMinorVersion() == 1)&&(rp.getVersion()<13))){
                return OtaHexCodec.bytesToHex(OtaPacketBuilder.buildCommandFrame(deviceInfo, 4, 1, 1));
            }else{
                return OtaHexCodec.bytesToHex(OtaPacketBuilder.buildSecureFrame(deviceInfo, 4, 1, 1));
            }
        }
        return null;
    }



    //构建临时包
    public static String buildRawKeyPackage(String lockWatch,String mainKey,String tempRandomSerial,int validTime,int tempKeyCount) {


        // Needs no key file. The serial number comes from the lock's own report and the main key
        // from the caller, so there is no signature, returnCode or ctrKey check and no null or
        // "500" result from this method.
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSequence(rp.getSequence());
        deviceInfo.setLockSn(rp.getLockSn());
        deviceInfo.setMainKey(mainKey);
        // tempRandomSerial fills both the secret key and the auth key.
        deviceInfo.setSecretKey(tempRandomSerial);
        deviceInfo.setAuthKey(tempRandomSerial);
        // tempKeyCount is stored through setKeyScope and validTime through setKeyId.
        deviceInfo.setKeyScope(tempKeyCount);
        deviceInfo.setKeyId(validTime);
        byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 3, 50);
        return OtaHexCodec.bytesToHex(bytes);
    }


    //构建设置类包
    //mac:0x05
    public static String buildSettingsPackage(String lockWatch,String keyFile,String ctrKey) {

        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        Map<String, Object> map = BaseUtils.dispose(json);
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setSequence(rp.getSequence());
            deviceInfo.setLockSn(map.get("lockSn").toString());

            String mainKey = null;
            if(ctrKey == null || "".equals(ctrKey)){
                //获取密钥明文
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }

            deviceInfo.setSecretKey(map.get("secretKey").toString());
            deviceInfo.setAuthKey(map.get("secretKey").toString());
            deviceInfo.setTimeZoneOffset(Integer.parseInt(map.get("timeZone").toString()));
            deviceInfo.setCounter(Integer.parseInt(map.get("landlordSerial").toString()));

            deviceInfo.setSecure(rp.isSecure());
            byte [] bytes;
            // A secure lock gets an encrypted frame. Otherwise the firmware split from
            // buildFullPackage picks a command or secure frame, and all three use the arguments 3,
            // 3, 5.
            if(rp.isSecure()){
                bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 3, 3, 5);
            }else{
                if((rp.getMajorVersion() == 2&&(rp.getMinorVersion()<=3) && (rp.getVersion()<13))||(rp.getMajorVersion() == 3&&(rp.getMinorVersion()==0||rp.getMinorVersion() == 1)&&(rp.getVersion()<13))){
                    bytes = OtaPacketBuilder.buildCommandFrame(deviceInfo, 3, 3, 5);
                }else{
                    bytes = OtaPacketBuilder.buildSecureFrame(deviceInfo, 3, 3, 5);
                }
            }
            return OtaHexCodec.bytesToHex(bytes);
        }
        return null;
    }




    /**
     * Builds an encrypted frame from caller-supplied keys and date strings without a key file, so
     * no signature or returnCode check happens. The serial number is read from the lock's report.
     */
    public static String buildScheduledPackage(String lockWatch,String mainKey,String secret,String startTime,String endTime,String extraData) {

        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSequence(rp.getSequence());
        deviceInfo.setLockSn(rp.getLockSn());
        deviceInfo.setMainKey(mainKey);
        deviceInfo.setSecretKey(secret);
        deviceInfo.setAuthKey(secret);
        deviceInfo.setEndDate(endTime);
        deviceInfo.setStartDate(startTime);
        deviceInfo.setExtraData(extraData);
        // Same last argument, 50, as buildRawKeyPackage, but with 1 instead of 3 as the middle
        // argument.
        byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 1, 50);
        return OtaHexCodec.bytesToHex(bytes);
    }

    //mac:0x08
    public static String buildDualKeyPackage(String lockWatch,String keyFile,String ctrKey,String serial) {

        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        Map<String, Object> map = BaseUtils.dispose(json);
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setSequence(rp.getSequence());

            deviceInfo.setLockSn(map.get("lockSn").toString());
            // Keys, time zone and counter are set before the ctrKey check here. A "500" return
            // discards this local DeviceInfo, so the order does not affect the result.
            deviceInfo.setSecretKey(map.get("secretKey").toString());
            deviceInfo.setAuthKey(map.get("secretKey").toString());
             deviceInfo.setTimeZoneOffset(Integer.parseInt(map.get("timeZone").toString()));
             deviceInfo.setCounter(Integer.parseInt(map.get("landlordSerial").toString()));
            deviceInfo.setSecure(rp.isSecure());
            String mainKey = null;
            //获取密钥明文
            if(ctrKey == null || "".equals(ctrKey)){
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }
            //获取双重密钥明文 serial
            if(serial != null && !"".equals(serial)){
                if(serial.length()<=32){
                    return "500";
                }
                try {
                    String key = serial.substring(0, serial.length() - 32);
                    String md5Key = BaseUtils.MD5(key, "");
                    String srcKey = serial.substring(serial.length() - 32);
                    if(md5Key.equals(srcKey)){
                        key = new String(OtaHexCodec.hexToBytes(key));
                        deviceInfo.setDualKey(key);
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    // Unlike the ctrKey path, a missing MD5 algorithm here returns "500" instead
                    // of going on without the key.
                    return "500";
                }

            }

            byte [] bytes;
            if(rp.isSecure()){
                rp.getVersion();
                //读取锁类型,但无论类型都使用3
                map.get("lockType").toString();
                bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 3, 1, 8);
            }else{
                // Same firmware split as in buildFullPackage, with the arguments 3, 1, 8.
                if((rp.getMajorVersion() == 2&&(rp.getMinorVersion()<=3) && (rp.getVersion()<13))||(rp.getMajorVersion() == 3&&(rp.getMinorVersion()==0||rp.getMinorVersion() == 1)&&(rp.getVersion()<13))){
                    bytes = OtaPacketBuilder.buildCommandFrame(deviceInfo, 3, 1, 8);
                }else{
                    bytes = OtaPacketBuilder.buildSecureFrame(deviceInfo, 3, 1, 8);
                }
            }

            return OtaHexCodec.bytesToHex(bytes);
        }
        return null;
    }


    //构建锁控包
    public static String buildStatusPackage(String lockWatch,String mainKey,String lockSn,String secret,int requestAction) {


        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        // Only actions 1 and 2 are accepted. Any other action returns null after the lock's report
        // has already been parsed.
        if(requestAction == 1 || requestAction == 2){}else{return null;}
        // 1 becomes 0x11 (17) and 2 becomes 0x12 (18), the value passed as the frame's last
        // argument.
        requestAction  = requestAction + 0X10;
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSequence(rp.getSequence());
        // The serial number comes from the caller here, not from the report or a key file.
        deviceInfo.setLockSn(lockSn);
        deviceInfo.setMainKey(mainKey);
        deviceInfo.setSecretKey(secret);
        deviceInfo.setAuthKey(secret);
        // The timestamp is fixed at 0 rather than taken from a clock.
        deviceInfo.setTimestamp(0L);
        byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 3, 3, requestAction);
        return OtaHexCodec.bytesToHex(bytes);
    }


    //构建固定密钥包
    public static String buildExtendedPackage(String lockWatch,String mainKey,String lockSn,String secret,int keyType,int validCount,long startTime,int open_count, long zone,long landlordTime) {
        // Follows the frame choice of buildFullPackage but takes keys and serial number from the
        // caller. There is no key file, no time zone or counter, and no lockType-based code, so
        // secure locks get code 4.
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSequence(rp.getSequence());
        deviceInfo.setLockSn(lockSn);
        deviceInfo.setMainKey(mainKey);
        deviceInfo.setSecretKey(secret);
        deviceInfo.setAuthKey(secret);
        deviceInfo.setTimestamp(landlordTime);
        deviceInfo.setPeriodType(keyType);
        // As these setters map them, keyType goes to period type, validCount to repeat type,
        // open_count to period start and zone to upload time.
        deviceInfo.setRepeatType(validCount);
        deviceInfo.setStartTime(startTime);
        deviceInfo.setValidFrom(startTime);
        deviceInfo.setPeriodStart(open_count);
        deviceInfo.setUploadTime(zone);
        deviceInfo.setSecure(rp.isSecure());
        byte [] bytes;
        if(rp.isSecure()){
            bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 1, 6);
        }else{
            if((rp.getMajorVersion() == 2&&(rp.getMinorVersion()<=3) && (rp.getVersion()<13))||(rp.getMajorVersion() == 3&&(rp.getMinorVersion()==0||rp.getMinorVersion() == 1)&&(rp.getVersion()<13))){
                bytes = OtaPacketBuilder.buildCommandFrame(deviceInfo, 4, 1, 6);
            }else{
                bytes = OtaPacketBuilder.buildSecureFrame(deviceInfo, 4, 1, 6);
            }
        }

        return OtaHexCodec.bytesToHex(bytes);
    }






    //构建绑定包
    //mac -> 0x31
    public static String buildBoundPackage(String lockWatch,String mainKey,String secret,String startTime,String endTime,String extraData) {


        // Built the same way as buildScheduledPackage except for the last argument: 49 (0x31)
        // instead of 50.
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSequence(rp.getSequence());
        deviceInfo.setLockSn(rp.getLockSn());
        deviceInfo.setMainKey(mainKey);
        deviceInfo.setSecretKey(secret);
        deviceInfo.setAuthKey(secret);
        deviceInfo.setEndDate(endTime);
        deviceInfo.setStartDate(startTime);
        deviceInfo.setExtraData(extraData);
        byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 1, 49);
        return OtaHexCodec.bytesToHex(bytes);
    }



    //返回机锁类型
    public static String parseLockType(String keyFile) {
        // Same split, signature check and returnCode test as parseLockSn, returning the lockType
        // entry instead. It returns null on a failed check or a non-OK code.
        String md5 = keyFile.substring(keyFile.length() - 32);
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        Map<String, Object> map = BaseUtils.dispose(json);
        String lockType = null;
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            lockType = map.get("lockType").toString();
        }
        return lockType;
    }

    //获取随机序列号
    public static String generateUnlockCode(String keyFile){

        // Verifies the key file as parseLockSn does; only an OK returnCode yields a code, and
        // otherwise the result is null.
        String md5 = keyFile.substring(keyFile.length() - 32);
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        Map<String, Object> map = BaseUtils.dispose(json);
        String code = null;
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            int timeZone = Integer.parseInt(map.get("timeZone").toString());
            // Unlike generateTimedCode, no time is supplied. The parsed timeZone integer, the key
            // file's mainKey and lockSn, and the constants 20 and 0 go to generateByTimeZone.
            code = DynamicCodeGenerator.generateByTimeZone(timeZone,map.get("mainKey").toString(), 20, 0, map.get("lockSn").toString());
        }
        return code;
    }

    //获取号码
    //mac:0x06
    public static String buildSerialPackage(String lockWatch,String keyFile,String ctrKey) {
        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        Map<String, Object> map = BaseUtils.dispose(json);
        // Sets no time zone or timestamp; the sequence is copied from the lock's report after the
        // keys are set.
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setLockSn(map.get("lockSn").toString());
            String mainKey = null;
            if(ctrKey == null || "".equals(ctrKey)){
                //获取密钥明文
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }
            deviceInfo.setSecretKey(map.get("secretKey").toString());
            deviceInfo.setAuthKey(map.get("secretKey").toString());
            deviceInfo.setSequence(rp.getSequence());
            deviceInfo.setCounter(Integer.parseInt(map.get("landlordSerial").toString()));
            // There is no secure-flag or firmware branching here: every lock gets an encrypted
            // frame with the arguments 3, 3, 6.
            byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 3, 3, 6);
            return OtaHexCodec.bytesToHex(bytes);
        }
        return null;
    }


    //直接按原始数据构建包
    public static String buildRawPackage(String endPackageRaw) {

        // Frames caller-supplied raw text directly, with no key file, lock report or DeviceInfo.
        // The four arguments go to buildFrameHeader unchanged.
        byte [] bytes = OtaPacketBuilder.buildFrameHeader(0, 2, 3, endPackageRaw);
        return OtaHexCodec.bytesToHex(bytes);
    }

    /**
     * Builds a small encrypted frame carrying only counter, sequence, serial number and keys. No
     * time zone or timestamp is set, and the frame type does not depend on the lock's secure flag.
     */
    public static String buildLandlordPackage(String lockWatch,String keyFile,String ctrKey) {


        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        Map<String, Object> map = BaseUtils.dispose(json);
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            DeviceInfo deviceInfo = new DeviceInfo();
            // landlordSerial is parsed first, so a non-numeric value throws NumberFormatException
            // before any ctrKey check.
            deviceInfo.setCounter(Integer.parseInt(map.get("landlordSerial").toString()));
            deviceInfo.setSequence(rp.getSequence());
            deviceInfo.setLockSn(map.get("lockSn").toString());
            String mainKey = null;
            if(ctrKey == null || "".equals(ctrKey)){
                //获取密钥明文
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }
            deviceInfo.setSecretKey(map.get("secretKey").toString());
            deviceInfo.setAuthKey(map.get("secretKey").toString());
            // Differs from buildSerialOnlyPackage only in the last argument: 3 here instead of 2.
            byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 3, 2, 3);
            return OtaHexCodec.bytesToHex(bytes);
        }
        return null;
    }

    /**
     * Built the same way as buildLandlordPackage, including the order of the fields it sets; only
     * the last frame argument differs.
     */
    public static String buildSerialOnlyPackage(String lockWatch,String keyFile,String ctrKey) {

        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        Map<String, Object> map = BaseUtils.dispose(json);
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setCounter(Integer.parseInt(map.get("landlordSerial").toString()));
            deviceInfo.setSequence(rp.getSequence());
            deviceInfo.setLockSn(map.get("lockSn").toString());
            String mainKey = null;
            if(ctrKey == null || "".equals(ctrKey)){
                //获取密钥明文
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }
            deviceInfo.setSecretKey(map.get("secretKey").toString());
            deviceInfo.setAuthKey(map.get("secretKey").toString());
            byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 3, 2, 2);
            return OtaHexCodec.bytesToHex(bytes);
        }
        return null;
    }





    /**
     * Builds an encrypted frame whose auth and secret keys depend on the key file's serial number.
     * No counter, time zone or timestamp is set.
     */
    public static String buildSecretPackage(String lockWatch,String keyFile,String ctrKey) {

        //获取md5
        String md5 = keyFile.substring(keyFile.length() - 32);
        //获取json
        String json = keyFile.substring(0, keyFile.length() - 32);
        if (!SignatureVerifier.verify(json, md5)) {
            return null;
        }
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        Map<String, Object> map = BaseUtils.dispose(json);
        if(map.keySet().contains("returnCode")&&String.valueOf(ResultCode.OK.getCode()).equals(map.get("returnCode").toString())){
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setSequence(rp.getSequence());
            String lockSn = map.get("lockSn").toString();
            deviceInfo.setLockSn(lockSn);
            String mainKey = null;
            if(ctrKey == null || "".equals(ctrKey)){
                //获取密钥明文
                mainKey = map.get("mainKey").toString();
            }else{
                if(ctrKey.length()<=32){
                    return "500";
                }
                try {
                    mainKey = ctrKey.substring(0, ctrKey.length() - 32);
                    String md5Key = BaseUtils.MD5(mainKey, "");
                    String srcKey = ctrKey.substring(ctrKey.length() - 32);
                    if(md5Key.equals(srcKey)){
                        mainKey = new String(OtaHexCodec.hexToBytes(mainKey));
                    }else{
                        return "500";
                    }
                } catch (NoSuchAlgorithmException e) {
                    //MD5不可用时不设置主密钥
                    mainKey = null;
                }

            }
            if(mainKey != null){
                deviceInfo.setMainKey(mainKey);
            }
            String secret = "";
            //生成私钥
            if(lockSn.equals("000000000")){
                String serial = "12345678901234567890";
                deviceInfo.setAuthKey(serial);
                secret = serial;
            }else{
                //如果不是公共锁包
                deviceInfo.setAuthKey(map.get("secretKey").toString());
                secret = map.get("secretKey").toString();
            }
            // Both branches leave secret equal to the auth key, so the two keys always match in
            // this method.
            deviceInfo.setSecretKey(secret);

            // Uses the same 4, 3, 4 arguments as buildKeyPackage, but takes its sequence from the
            // lock's report instead of a caller value.
            byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 3, 4);
            return OtaHexCodec.bytesToHex(bytes);
        }
        return null;
    }




    /**
     * Takes keys from the caller and the serial number from the lock's report, with no key file.
     * It differs from buildQueryPackage and buildConfigPackage only in the last two frame
     * arguments.
     */
    public static String buildCommandPackage(String lockWatch,String mainKey,String secret) {
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSequence(rp.getSequence());
        deviceInfo.setLockSn(rp.getLockSn());
        deviceInfo.setMainKey(mainKey);
        deviceInfo.setSecretKey(secret);
        deviceInfo.setAuthKey(secret);
        byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 3, 5);
        return OtaHexCodec.bytesToHex(bytes);
    }


    /**
     * Same as buildCommandPackage except the last argument, 49.
     */
    public static String buildQueryPackage(String lockWatch,String mainKey,String secret) {
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSequence(rp.getSequence());
        deviceInfo.setLockSn(rp.getLockSn());
        deviceInfo.setMainKey(mainKey);
        deviceInfo.setSecretKey(secret);
        deviceInfo.setAuthKey(secret);
        byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 3, 49);
        return OtaHexCodec.bytesToHex(bytes);
    }



    //mac:0x30
    public static String buildConfigPackage(String lockWatch,String mainKey,String secret) {
        // Same construction again, with middle argument 2 and last argument 48 (0x30).
        ReceivedPackage rp = new ReceivedPackage(OtaHexCodec.hexToBytes(lockWatch));
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSequence(rp.getSequence());
        deviceInfo.setLockSn(rp.getLockSn());
        deviceInfo.setMainKey(mainKey);
        deviceInfo.setSecretKey(secret);
        deviceInfo.setAuthKey(secret);
        byte [] bytes = OtaPacketBuilder.buildEncryptedFrame(deviceInfo, 4, 2, 48);
        return OtaHexCodec.bytesToHex(bytes);
    }


}
