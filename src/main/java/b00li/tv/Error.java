/*
 * Carries a result code and message, where the code "OK" alone means success. The no-argument
 * constructor builds that success value, and the copy constructor duplicates another result's code
 * and message.
 */
package b00li.tv;

public class Error {

    private String _code;
    private String _msg;

    public Error(Error error) {
        _code = error._code;
        _msg  = error._msg;
    }

    public Error(String code, String msg) {
        _code = code;
        _msg  = msg;
    }


    /***
     * 建構子
     *
     *
     */
    public Error() {
        _code = "OK";
        _msg  = "";
    }


    /***
     * 取得錯誤代碼
     *
     * @return _code
     */
    public String getCode() {
        return _code;
    }


    /***
     * 取得錯誤訊息
     *
     * @return _msg
     */
    public String getMsg() {
        return _msg;
    }


    /***
     * 是否執行成功
     *
     * @return boolean
     */
    public boolean ok() {
        // Null-safe: a null code, or any code differing from "OK" even in case, counts as an
        // error.
        return _code != null && _code.equals("OK");
    }


    /***
     * 是否有錯誤
     *
     * @return boolean
     */
    public boolean has() {
        return !ok();
    }


    /***
     * 錯誤代碼與錯誤訊息的文字描述
     *
     *
     * @return String
     */
    @Override
    public String toString() {
        return "Error{" +
                "code='" + _code + '\'' +
                ", msg='" + _msg + '\'' +
                '}';
    }
}
