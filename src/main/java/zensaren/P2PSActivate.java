package zensaren;

/**
 *
 * This java class is a simple wrapper to the native class P2PSActivate.
 * Class P2PSActivate is uses to provide such services as: activation of <br>
 * modules at client side and r/w of client information.
 */
public class P2PSActivate {
    /**
     * object address of native c++ object. This is only used in c++ code part (*.cpp):
     * for example: "P2PSActivate *p2psAct = (P2PSActivate *)activate.getlong("_handle");"
     * where activate is a java object of P2PSActivate,
     * and getlong is a jni function used to get the long value of _handle.
     */
    private long _handle;

    static {
        // A load failure is only logged. Later native calls then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("p2psclient");
        } catch (java.lang.Error err) {
            err.printStackTrace();
        }
    }

    /**
     * constructor for class P2PSActivate.
     * @param cntx
     *            android context object.
     * @param xmlCfgFilePath
     *            the file path of our P2PS configuration(XML) file.
     * @param module
     *            which module to be activated
     * @throws Exception
     *            thrown when the native initialization fails.
     */
    public P2PSActivate(Object cntx, String xmlCfgFilePath, String module) throws Exception {
        // init reports failure only by returning false. It is turned into a checked exception
        // here, so callers never receive an instance whose init failed.
        if (!init(cntx, xmlCfgFilePath, module)) {
            throw new Exception("Bad parameters");
        }
    }
    
    /**
     * get mac address of local host. This static method can be called without 
     * constructing a class P2PSActivate object.
     * @param delimiter
     *             delimiter chance like ","
     * @return
     *             mac address.
     */
    public static native String getMac(String delimiter);
    
    /**
     * init class P2PSActivate. the members of class P2PSActivate is initiated here.
     * cannot be called directly. Call it in construction of P2PSActivate object.
     * @param cntx
     *            android context object.
     * @param xmlCfgFilePath
     *            configuration file path.
     * @param module
     *            which module to be activated
     * @return
     *            true if succeed, false if failed
     */
    private native boolean init(Object cntx, String xmlCfgFilePath, String module);


    /**
     * close p2psActivate
     */
    public native void close();

    /**
     * activation interface at client side.
     * @param module
     *            target module to be activated
     * @param activing
     *            if true, it's doing activation;
     * @return
     *            XML string with the results and the error detail.
     */
    public native String allocServer(String module, boolean activing);
    
    /**
     * activateStatus get activate status.
     * @return
     *           XML string with the results and the error detail.
     */
    public native String activateStatus();
    
    /**
     * getExtra interface at client side.
     * @param key
     *            target key to be get
     * @return
     *            target value of this key
     */
    public native String getExtra(String key);
    
    /**
     * getServerTime interface at client side.
     * @return
     *            the time on server size. the unit is seconds elapsed since 1970
     */
    public native long getServerTime();
    
    /**
     * getCreateTime interface at client side.
     * @return
     *            the time which the client was created. the unit is seconds elapsed since 1970
     */
    public native long getCreateTime();
    
    /**
     * getExpiredTime interface at client side.
     * @return
     *            the time on server side when client will became expired. 
     *            the unit is seconds elapsed since 1970. if it's 0, it means permanent
     */
    public native long getExpiredTime();
    
    /**
     * getUID interface at client side.
     * @return
     *            PUID
     */
    public native String getUID();
    
    /**
     * The string is passed back from native code as is; this class does not parse it.
     */
    public native String getBalancers();
    
    /**
     * The state is a byte array from native code; this class does not interpret it.
     */
    public native byte[] getActivateState();
    
    /**
     * The bytes are handed to native code unchecked, and the native result is returned.
     */
    public native boolean setActivateState(byte[] state);
    
}
