/*
 * Holds response codes, timeouts and server base addresses, plus a helper that turns relative
 * image paths into absolute ones.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.utils;

/**
 * @title：  This Class Used To Config Network Constant
 **/
public class NetworkConstant {

    public static final int NetworkCodeTypeFailed = 0;
    public static final int NetworkCodeTypeSuccess = 200;
    public static final int NetworkCodeTypeLoginInvalid = 5;//需要用户登录
    public static final int NetworkCodeTypeVersionInvalid = 6;//版本号需要更新

    public static final int CONTECT_TIME_OUT_SECOND = 20;//连接超时
    public static final int CONTECT_WRITE_OUT_SECOND = 20;//IO写入超时

    public static final String IMG_URL = "http://lockservice.example/";
    public static final String BaseUrl = "https://lockservice.example/";  // 基地址
    public static final String BaseImgUrl = "https://lockservice.example/";


    /**
     * Null or empty gives an empty string, and http or https addresses are kept as they are,
     * matched in any letter case. Otherwise one leading slash is dropped and IMG_URL is prefixed,
     * so "/a/b.png" becomes IMG_URL + "a/b.png". A lone "/" is kept because the strip needs length
     * over 1.
     */
    public static final String getImgUrl(String url) {
        if (null == url || url.equals("")) {
            return "";
        }
        if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
            return url;
        }
        if (url.length() > 1) {
            String subUrl = url.substring(0, 1);
            if (subUrl.equals("/")) {
                url = url.substring(1, url.length());
            }
        }

        url = IMG_URL + url;

        return url;


    }

}
