/*
 * Holds one static test that says whether a matched SDK name equals one of four fixed names,
 * compared case-sensitively.
 */
package ralsaRo;

public class IOSStrategy {

    /**
     * 这里是对匹配标识符之后result情况进行一个逻辑判断处理，会影响显示结果和内部业务逻辑的处理有影响
     * @param name
     * @return
     */
    public static boolean isMainIntegration(String name){
        if (name.equals("MSSDK"))return true;
        if (name.equals("MoPubSDK"))return true;
        if (name.equals("IronSourceAdapters"))return true;
        if (name.equals("ApplovinAdapters"))return true;
        return false;
    }
}
