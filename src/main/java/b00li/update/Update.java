/*
 * Checks a JSON endpoint for a newer build of the running app, downloads that build's installer
 * into the app's files directory with resumable range requests, checks it by MD5 and hands it to
 * the system package installer. The constructor reads the installed version and loads the
 * descriptor cached in "<package>.json". It then fetches the remote descriptor on a background
 * task and adopts it if it is newer. start() runs a polling thread that refetches the descriptor
 * and downloads any build newer than the installed one. On success that thread sets the ready flag
 * and posts callbacks through the Handler created in the constructor. install() and
 * checkAndInstallUpdate() act on the ready flag, and stop() ends polling by clearing the thread
 * field the loop compares against.
 */
package b00li.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import b00li.listener.IListener1;
import b00li.util.BackgroundTask;
import b00li.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

    /**
     * Created on the first getUpdate call; later calls return it and ignore the arguments they
     * pass.
     */
    static private Update gGlobalUpdate;

    private int  _currentVersionCode;
    private String _currentVersionName;
    /**
     * Starts as the cached descriptor and is replaced only by one with a strictly higher
     * versionCode.
     */
    private AppInfo _newAppInfo;

    private Context _app;
    private String _packageName;
    private String _appInfoUrl;
    private String _downloadPath;
    /**
     * Milliseconds the polling thread sleeps between rounds; 300000 is five minutes.
     */
    private int _retryTime = 300000;
    /**
     * Bound to the constructing thread's Looper, so the constructor must run on a thread that has
     * one; posted runnables run there.
     */
    private Handler _handler;
    private boolean _downloading;
    private boolean _ready = false;
    /**
     * The live polling thread; download() and the read loop continue only while this field still
     * refers to their own thread.
     */
    private Thread _downloadThread;
    private IUpdate _onUpdate;

    public Update(Context app,String url) throws PackageManager.NameNotFoundException {
        _app = app;
        // Both the installer "<package>.apk" and the descriptor "<package>.json" are kept in this
        // directory.
        _downloadPath = app.getFilesDir().getAbsolutePath();
        _packageName = app.getApplicationInfo().packageName;
        PackageManager pkgMan = _app.getPackageManager();
        PackageInfo info = pkgMan.getPackageInfo(_packageName, PackageManager.GET_SIGNATURES);
        _currentVersionCode = info.versionCode;
        _currentVersionName = info.versionName;
        _appInfoUrl = url;

        _handler = new Handler();

        // Read synchronously so needUpdate() and getNewAppInfo() can answer before the network
        // fetch returns.
        _newAppInfo = getLocalAppInfo();

        BackgroundTask.execute(new BackgroundTask.RunnableWithResult<AppInfo>() {
            @Override
            public AppInfo run() {
                AppInfo info = getAppInfo();
                if (info != null) {
                    // If an installer from an earlier run is already on disk and matches the
                    // fetched hash, it is marked ready without downloading again.
                    _validateLocalFile(info);
                }
                return info;
            }
        }, new IListener1<AppInfo>() {
            @Override
            public void onListen(AppInfo info) {
                if(info == null) return;
                // An equal versionCode keeps the current descriptor and leaves the cache file as
                // it is.
                if(_newAppInfo == null || info.versionCode > _newAppInfo.versionCode){
                    _newAppInfo = info;
                    saveAppInfo(info);
                }
            }
        });
    }

    /**
     * Only ever sets _ready; a missing or mismatched file leaves the flag unchanged.
     */
    private void _validateLocalFile(AppInfo info) {

        File file = new File(_downloadPath,_packageName+".apk");
        if(file.exists()){
            String md5 = MD5Util.getFileMD5String(file);
            if(md5.equals(info.fileHash)){
                _ready = true;
            }
        }
    }

    public int getCurrentVersionCode(){return _currentVersionCode;}
    public String getCurrentVersionName(){return _currentVersionName;}

    public AppInfo getNewAppInfo(){
        return _newAppInfo;
    }
    /**
     * With installed versionCode 5, a descriptor at 7 gives true, and one at 5 or at 4 gives
     * false.
     */
    public boolean needUpdate(){
        if(_newAppInfo != null && _currentVersionCode < _newAppInfo.versionCode){
            return true;
        }
        return false;
    }
    /**
     * forceUpdate is ignored unless the descriptor is actually newer than the installed build.
     */
    public boolean needForceUpdate(){
        if(!needUpdate()){
            return false;
        }
        return _newAppInfo.forceUpdate;
    }

    /**
     * If construction throws, this returns null and leaves the field unset, so the next call tries
     * again.
     */
    static public Update getUpdate(Context app,String url){
        if(gGlobalUpdate == null) {
            try {
                gGlobalUpdate = new Update(app,url);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return gGlobalUpdate;
        }
        return gGlobalUpdate;
    }


    public void setOnUpdate(IUpdate onUpdate){
        _onUpdate = onUpdate;
    }

    public void setRetryTime(int retryTime){
        _retryTime = retryTime;
    }

    /**
     * The interrupt wakes a sleeping loop, which then breaks, and clearing the field makes the
     * download read loop stop at its next chunk.
     */
    public void stop(){
        if(_downloadThread == null) return;
        try {
            _downloadThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        _downloadThread = null;
    }

    /**
     * Does nothing while a thread is registered; after stop() a fresh thread can be started.
     */
    public void start(){
        if(_downloadThread != null){
            return;
        }
        _downloadThread = new Thread(){
            @Override
            public void run() {
                // The thread passes itself so the loop can detect when it has been replaced or
                // stopped.
                download(this);
            }
        };
        _downloadThread.start();
    }

    public boolean getReady(){
        return _ready;
    }

    public String getWhatsNew(){
        if(_newAppInfo != null){
            return _newAppInfo.whatsNew;
        }
        return "";
    }

    /**
     * Returns false without doing anything unless a verified installer is ready; true means only
     * that the installer activity was launched.
     */
    public boolean install(){
        if(!_ready) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            File apk = new File(_downloadPath,_packageName+".apk");
            // Made world-readable so the installer can read a file in the private files directory
            // through a plain file URI.
            apk.setExecutable(true, false);
            apk.setReadable(true, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7.0+ needs a content URI with read permission granted
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority "<package>.provider" must match a FileProvider configured for this
                // directory; otherwise getUriForFile throws, and the catch below returns false.
                Uri uri = FileProvider.getUriForFile(_app, _packageName + ".provider", apk);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            _app.startActivity(intent);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Returns 0 when no newer build is known, 1 when a ready installer was launched (install's own
     * result is ignored), and 2 when a newer build exists but is not yet downloaded.
     */
    public int checkAndInstallUpdate(){
        int ret = 0;
        if(_newAppInfo != null && _currentVersionCode < _newAppInfo.versionCode){
            ret = 2;
            if(_ready){
                ret = 1;
                install();
            }else if(!_downloading){
                start();
            }
        }
        return ret;
    }
    /**
     * Each round refetches the descriptor, so after a success the next round re-checks the already
     * complete file by hash instead of downloading it again.
     */
    private void download(Thread thread) {
        for (;thread == _downloadThread;){
            final AppInfo info = getAppInfo();
            if(info != null && info.versionCode > _currentVersionCode) {
                // The descriptor and its cache are updated on the handler thread; getInstaller
                // also rewrites the cache from this thread.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(_newAppInfo == null || info.versionCode > _newAppInfo.versionCode){
                            _newAppInfo = info;
                            saveAppInfo(info);
                        }
                    }
                });
                _downloading = true;
                // Blocks this thread until the transfer and hash check finish or fail.
                if (getInstaller(info,thread)) {
                    _ready = true;
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(_onUpdate!=null)
                            _onUpdate.onNeedUpdate(_currentVersionCode,_currentVersionName,info.versionCode,info.versionName,info.whatsNew,info.forceUpdate);
                        }
                    });
                } else {
                    _ready = false;
                }
                _downloading = false;

                try {
                    Thread.sleep(_retryTime);
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                try {
                    Thread.sleep(_retryTime);
                }catch (InterruptedException e){
                    break;
                }
            }
        }
    }

    /**
     * verCode, hashCode, installer and fileSize are required and throw when absent; verCode
     * arrives as a string, so "12" becomes 12 and a non-numeric value throws
     * NumberFormatException. The remaining keys default to false or "".
     */
    private AppInfo paseAppInfo(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        AppInfo info = new AppInfo();
        info.versionCode =  Integer.valueOf(obj.getString("verCode"));
        // The hash is stored lowercased, and the digest checks later compare it with exact equals.
        info.fileHash = obj.getString("hashCode").toLowerCase();
        info.installerUrl = obj.getString("installer");
        info.fileSize =  obj.getLong("fileSize");
        info.forceUpdate = obj.optBoolean("forceUpdate");
        info.versionName = obj.optString("versionName");
        info.name = obj.optString("name");
        info.whatsNew = obj.optString("whatsNew");
        // Keeps the raw text so saveAppInfo writes back exactly what was parsed.
        info.json = json;
        return info;
    }

    /**
     * Any connection, status or parse failure returns null, which both callers treat as "no
     * descriptor".
     */
    private AppInfo getAppInfo() {
        try {
            URL url = new URL(_appInfoUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
            try {
                InputStream in = urlConnection.getInputStream();
                InputStreamReader config = new InputStreamReader(in,"utf8");
                char cache[] = new char[1024];
                StringBuilder builder = new StringBuilder();
                for (int i = config.read(cache);i != -1;i = config.read(cache)){
                    builder.append(cache,0,i);
                }
                return  paseAppInfo(builder.toString());
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null if the cache file is missing, not a regular file, unreadable or unparseable.
     */
    private AppInfo getLocalAppInfo() {
        File file = new File(_downloadPath,_packageName+".json");
        char cache[] = new char[1024];
        if(!file.exists()){
            return  null;
        }
        if(!file.isFile()){
            return  null;
        }
        if(!file.canRead()){
            return  null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try{
                InputStreamReader config = new InputStreamReader(in, "utf8");
                StringBuilder builder = new StringBuilder();
                for (int i = config.read(cache);i != -1;i = config.read(cache)){
                    builder.append(cache,0,i);
                }
                return paseAppInfo(builder.toString());

            }finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Overwrites the whole cache file; the success flag is ignored by every caller.
     */
    private boolean saveAppInfo(AppInfo info) {
        File file = new File(_downloadPath,_packageName+".json");
        try {
            OutputStream ou = new FileOutputStream(file);
            try{
                ou.write(info.json.getBytes(Charset.forName("utf8")));
                return true;
            }finally {
                ou.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when the file length equals fileSize and its MD5 equals fileHash.
     */
    private boolean getInstaller(AppInfo newAppInfo,Thread thread) {
        File file = new File(_downloadPath,_packageName+".apk");

        AppInfo oldAppInfo = getLocalAppInfo();
        // A partial file is kept only when the cached descriptor describes the same build (size,
        // version and hash), so a resume never mixes bytes from two builds. For example, a cached
        // 7/1000 and a new 7/1000 with the same hash keep a 400-byte file.
        if(oldAppInfo == null || newAppInfo.fileSize != oldAppInfo.fileSize || newAppInfo.versionCode != oldAppInfo.versionCode ||!newAppInfo.fileHash.equals(oldAppInfo.fileHash)){
            file.delete();
        }

        // Recorded before the transfer so that a later round recognises the partial file as
        // belonging to this build.
        saveAppInfo(newAppInfo);

        HttpURLConnection urlConnection = null;

        RandomAccessFile outputFileStream = null;
        try {
            outputFileStream = new RandomAccessFile(file,"rw");
            long start = outputFileStream.length();
            // A file longer than expected cannot be a prefix of this build, so the download
            // restarts from zero.
            if(start > newAppInfo.fileSize) {
                outputFileStream.close();
                file.delete();
                outputFileStream = new RandomAccessFile(file,"rw");
                start = 0;
            }
            // A file already at full length skips the network and goes straight to the hash check.
            if(start < newAppInfo.fileSize)
            {
                URL url = new URL(newAppInfo.installerUrl);
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                // With 400 bytes on disk this requests "bytes=400-".
                urlConnection.addRequestProperty("Range", "bytes=" + start + "-");
                InputStream in = urlConnection.getInputStream();

                // A 206 reply continues at the end of the file; any other reply writes the full
                // body from offset 0 over the old contents.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    outputFileStream.seek(start);
                }
                int size = 0;
                byte buf[] = new byte[1024];
                for (size = in.read(buf);size != -1;size = in.read(buf)){
                    // The loop stops when stop() or a new start() replaces the thread, leaving a
                    // short file that the length check rejects.
                    if(thread != _downloadThread){
                        break;
                    }
                    outputFileStream.write(buf, 0, size);
                }
                start = outputFileStream.length();
                // With 1000 expected and 980 written this returns false, but the file stays for
                // the next round to resume.
                if (start != newAppInfo.fileSize) {
                    outputFileStream.close();
                    outputFileStream = null;
                    return false;
                }
            }
            file.setReadable(true, false);
            file.setWritable(true, true);
            file.setExecutable(true, false);
            String  md5 = MD5Util.getFileMD5String(file);//计算文件md5
            // A hash mismatch deletes the file, so the next attempt downloads from zero.
            if(md5 == null || !md5.equals(newAppInfo.fileHash)){
                file.delete();
                outputFileStream.close();
                outputFileStream = null;
                return false;
            }
            outputFileStream.close();
            outputFileStream = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (outputFileStream != null) {
                    outputFileStream.close();
                }
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Holds one parsed descriptor; json keeps the source text used for the cache file.
     */
    static public class AppInfo{
        public int versionCode;
        public String versionName;
        public String name;
        public String whatsNew;
        public String fileHash;
        public String installerUrl;
        public long fileSize;
        public boolean forceUpdate;
        public String json;
    }

    /**
     * Called on the handler thread after an installer has been downloaded and verified.
     */
    public interface IUpdate{
        void onNeedUpdate(int currentVersionCode,String currentVersionName,int newVersionCode,String newVersionName,String whatsNew,boolean forceUpdate);
    }

}
