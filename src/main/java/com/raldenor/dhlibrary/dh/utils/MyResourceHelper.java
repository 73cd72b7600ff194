/*
 * Keeps the version tables for a downloadable resource cache and drives their updates. Version
 * manifests are parsed from a bundled asset into localResMap and from the resource server into
 * cdnResMap, and both are merged into curResMap, which decides whether a resource needs fetching.
 * initVersionVs must run before startUpAllDownloads, because that method only queues work once the
 * server manifest has parsed. Completion notices from downloads and from web playback go through
 * updateHandler, which raises the local version in curResMap and writes it to the FileInfos table.
 * Cached files live under an external storage directory, each named by the MD5 of its resource
 * name.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.content.ContentValues;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.network.MyDownloadManager;
import com.raldenor.dhlibrary.dh.network.MyHttpUtil;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class MyResourceHelper {
    public static final String fileListResName = "fileList.txt";

    // 消息ID
    private final static int DOWNLOAD_VERSION_VS_FINISHE = 1;           // version.vs下载完毕
    private final static int DOWNLOAD_FILE_FINISHED = 2;                // 文件下载完毕
    private final static int DOWNLOAD_FILE_FAILD = 3;                   // 文件下载失败
    private final static int WEB_DOWNLOAD_FILE_FINISHED = 6;            // 播放时,下载并缓存文件完毕
    private final static int START_UP_ALL_DOWNLOADS = 7;                // 启动资源下载
    private final static int PAUSE_ALL_DOWNLOADS = 8;                   // 暂停资源下载

    /**
     * Entries parsed from the bundled assets manifest; parsing with fromCdn 0 sets only
     * localVersion here.
     */
    public static ConcurrentHashMap<String, ResStruct> localResMap = new ConcurrentHashMap<>();
    /**
     * Entries parsed from the server manifest; each holds cdnVersion and the MD5, and isFileValid
     * checks downloaded bytes against these.
     */
    private static ConcurrentHashMap<String, ResStruct> cdnResMap = new ConcurrentHashMap<>();
    /**
     * Working view, seeded by the SDK's initCurResMap and then overwritten with server entries
     * that keep the localVersion already recorded here; isResNeedDownload reads this map.
     */
    public static ConcurrentHashMap<String, ResStruct> curResMap = new ConcurrentHashMap<>();
    public static Map<String, String> coreResMap = new HashMap<>(); // key:资源名的MD5 value:资源名
    /**
     * Names in the order the last parse read them; it is replaced on every parse, drained once by
     * initDownloadQueue, and then set to null.
     */
    private static Queue<String> cdnResNames = null;

    private static MyResourceHelper s_instance;
    private static boolean versionVsIsInited = false;           // 是否已经初始化
    private static boolean versionVsIsValid = false;            // version.vs是否有效
    private static boolean isDownloadQueueInited = false;       // 是否已经压入待下载场景

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first initializes this class, and every notify method below is handled on that thread.
     */
    public static Handler updateHandler = new UpdateHandle();

    /**
     * Lazily creates the single instance under a class lock; the second null check stops two
     * threads that both passed the first check from creating two instances.
     */
    public static MyResourceHelper getInstance() {
        if(s_instance == null) {
            synchronized (MyResourceHelper.class) {
                if(s_instance == null) {
                    s_instance = new MyResourceHelper();
                }
            }
        }
        return s_instance;
    }

    // 解析core资源
    private boolean initCoreResourceIsInite = false;
    /**
     * Runs its work once per instance: the flag is set before any branch, so a second call returns
     * even if the first took the early exit. With local cache off, the SDK is told at once that
     * core resources are done; otherwise the current map is seeded and the copying runs in
     * MyCpCoreResAsyncTask.
     */
    public synchronized void initCoreResource() {
        if(initCoreResourceIsInite) {
            return;
        }
        initCoreResourceIsInite = true;
        if(!RaldenorConfig.isEnableLocalCache) {
            RaldeNorSDK.getInstance().initCoreResourceFinished();
            return;
        }
        MyLogger.i("开始初始化核心资源数据");
        RaldeNorSDK.getInstance().initCurResMap(curResMap);
        MyCpCoreResAsyncTask asyncTask = new MyCpCoreResAsyncTask();
        asyncTask.execute();
        initCoreResourceIsInite = true;
    }

    // 是否需要初始化version.vs
    public static boolean isNeedInitVersionVs() {
        if(versionVsIsInited) {
            return false;
        }
        return true;
    }
    public static boolean isVersionVsIsValid() {
        return versionVsIsValid;
    }

    // 设置资源服务器地址, 解析版本文件
    public static synchronized void initVersionVs(String urlStr) {
        if(urlStr != null && !urlStr.isEmpty()) {
            MyLogger.i("资源服务器地址:" + urlStr);
            RaldenorConfig.resCdnUrl = urlStr;
            //版本控制文件资源地址[CDN]
            byte[] bytes = downloadVersionVSBlock();
            if(bytes != null) {
                MyLogger.i("开始格式化资源服务器version.vs文件");
                //将CDN版本控制文件中的版本号,MD5 同步到内存中
                parseVersionVSFromString(bytes, cdnResMap, 1);
                ResStruct resStruct = cdnResMap.get("res/version.vs");
                // The manifest itself was just written to disk by downloadVersionVSBlock, so its
                // local version is set equal to the server version, which keeps it out of the
                // download queue.
                if(resStruct != null) {
                    ResStruct localResStruct = localResMap.get("res/version.vs");
                    if(localResStruct != null) {
                        localResStruct.localVersion = resStruct.cdnVersion;
                        localResMap.put("res/version.vs", localResStruct);
                    }
                    curResMap.get("res/version.vs").localVersion = resStruct.cdnVersion;
                }

                // Each server entry replaces the curResMap entry but inherits its localVersion;
                // for example, a stored local 3 against server 4 yields an entry with local 3 and
                // cdn 4, which isResNeedDownload then reports as needing download.
                for (Map.Entry<String, ResStruct> entry : cdnResMap.entrySet()) {
                    String key = entry.getKey();
                    ResStruct oldResStruct = entry.getValue();
                    ResStruct dbResStruct = curResMap.get(key);
                    if(dbResStruct != null) {
                        oldResStruct.localVersion = dbResStruct.localVersion;
                    }
                    curResMap.put(key, oldResStruct);
                }
                versionVsIsValid = true;
                MyLogger.i("VERSION_VS文件有效");
            } else {
                versionVsIsValid = false;
                MyLogger.i("VERSION_VS文件无效");
            }
        }

        updateHandler.sendEmptyMessage(DOWNLOAD_VERSION_VS_FINISHE);
    }

    // 启动下载
    public static void startUpAllDownloads() {
        if(!RaldenorConfig.isEnableDownRes) {
            return;
        }
        if(!versionVsIsValid) {
            return;
        }
        MyLogger.i("启动资源下载");
        // 是否需要初始化下载队列
        if(!isDownloadQueueInited) {
            isDownloadQueueInited = true;
            initDownloadQueue();
        }
        MyDownloadManager.getInstance().startUpAllDownloads();
    }

    // 暂停资源下载
    public static void pauseAllDownloads() {
        MyLogger.i("暂停资源下载");
        MyDownloadManager.getInstance().pauseAllDownloads();
    }

    // 初始化下载队列
    public static void initDownloadQueue() {
        for (Map.Entry<String, ResStruct> entry : cdnResMap.entrySet()) {
            String key = entry.getKey();
            ResStruct cdnResStruct = entry.getValue();
            ResStruct tmpResStruct = curResMap.get(key);
            if(tmpResStruct != null) {
                cdnResStruct.localVersion = tmpResStruct.localVersion;
            }
            curResMap.put(key, cdnResStruct);
        }

        int count = 0;
        if(cdnResNames != null && cdnResNames.size() > 0) {
            String resName;
            while(!cdnResNames.isEmpty()) {
                resName = cdnResNames.poll();
                ResStruct resStruct = cdnResMap.get(resName);
                if(resStruct != null && resStruct.localVersion != resStruct.cdnVersion) {
                    count++;
                    MyDownloadManager.getInstance().pushRes2WaitingQueue(resName);
                }
            }
            // Cleared so the same names are not queued twice; the next parse creates a fresh
            // queue.
            cdnResNames = null;
        }
        MyLogger.i("待下载的文件数量:" + String.valueOf(count) + " cdnResMapSize:" + String.valueOf(cdnResMap.size())
                + " localResMapSize:" + String.valueOf(localResMap.size()) + " curResMapSize:" + String.valueOf(curResMap.size()));
    }

    public static void notifyDowloadFileFailed(String resName) {
        updateHandler.sendMessage(updateHandler.obtainMessage(DOWNLOAD_FILE_FAILD, resName));
    }

    public static void notifyDowloadFileFinished(String resName) {
        updateHandler.sendMessage(updateHandler.obtainMessage(DOWNLOAD_FILE_FINISHED, resName));
    }

    // 网页播放时下载的资源已缓存, 更新其版本
    public static void notifyWebDownloadFileFinished(String resName) {
        // Posted with a 20 ms delay rather than immediately. resName here is a full URL, which the
        // handler reduces to a relative path.
        updateHandler.sendMessageDelayed(updateHandler.obtainMessage(WEB_DOWNLOAD_FILE_FINISHED, resName), 20);
    }
    private static class UpdateHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_VERSION_VS_FINISHE: {
                    MyLogger.d("version.vs文件已经下载完毕:");
                    RaldeNorSDK.getInstance().sendEmptyMessage2SDK(RaldeNorSDK.SDK_MSG_VERSION_VS_INITED);
                    break;
                }
                // Marks the finished resource as current at the server version and stores that
                // version under its path, so a later start does not fetch it again.
                case DOWNLOAD_FILE_FINISHED: {
                    String resurl = msg.obj.toString();
                    if(resurl == null || resurl.isEmpty()) {
                        return;
                    }
                    ResStruct resStruct = curResMap.get(resurl);
                    if(resStruct != null) {
                        int oldVersion = resStruct.localVersion;
                        resStruct.localVersion = resStruct.cdnVersion;
                        curResMap.put(resurl, resStruct);

                        // 更新数据库
                        ContentValues values = new ContentValues();
                        values.put("curversion", resStruct.localVersion);
                        values.put("filepath", resurl);
                        MyLogger.d("下载并更新数据库数据:" + resurl + " " + String.valueOf(oldVersion) + " " + String.valueOf(resStruct.cdnVersion));

                        RaldeNorSDK.getInstance().updateOrInsert("FileInfos", resurl, values);
                    }
                    break;
                }
                case DOWNLOAD_FILE_FAILD: {
                    break;
                }
                case START_UP_ALL_DOWNLOADS: {
                    startUpAllDownloads();
                    break;
                }
                case PAUSE_ALL_DOWNLOADS: {
                    pauseAllDownloads();
                    break;
                }
                // getPureResUrl returns null while the server manifest is invalid or when the URL
                // is not under the resource server address, and then nothing is recorded.
                case WEB_DOWNLOAD_FILE_FINISHED: {
                    String resurl = msg.obj.toString();
                    String fileurl = getPureResUrl(resurl);
                    if(fileurl == null || fileurl.isEmpty()) {
                        return;
                    }

                    ResStruct resStruct = curResMap.get(fileurl);
                    if(resStruct != null) {
                        resStruct.localVersion = resStruct.cdnVersion;
                        curResMap.put(fileurl, resStruct);

                        // 更新数据库
                        ContentValues values = new ContentValues();
                        values.put("curversion", resStruct.localVersion);
                        values.put("filepath", fileurl);
                        RaldeNorSDK.getInstance().updateOrInsert("FileInfos", fileurl, values);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // 下载version.vs并写入本地
    public static byte[] downloadVersionVSBlock() {
        InputStream responseStream = null;
        FileOutputStream fos = null;
        Response okHttpResponse = null;

        String versionVsUrl = RaldenorConfig.resCdnUrl + "res/version.vs";
        // A random query value makes each request URL differ from the last one.
        versionVsUrl = versionVsUrl + "?r=" + new Random().nextInt();
        try {
            okHttpResponse = MyHttpUtil.getInstance().getSyncResponse(versionVsUrl);
        } catch (IOException e) {
            RaldeNorSDK.getInstance().postError("initVersionVs", "downloadVersionVSBlock failed 0");

            return null;
        }
        if(okHttpResponse == null) {
            RaldeNorSDK.getInstance().postError("initVersionVs", "okHttpResponse is null");
            return null;
        }

        try {
            responseStream = okHttpResponse.body().byteStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = responseStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();

            buffer = bos.toByteArray();

            String fileDir = getResourcePath();
            // 写文件
            String fileName = MyMD5Util.getStrMD5("res/version.vs");
            fos = new FileOutputStream(new File(fileDir, fileName));
            fos.write(buffer);

            fos.flush();

            return buffer;
        } catch(Exception e) {
            RaldeNorSDK.getInstance().postError("initVersionVs", "downloadVersionVSBlock failed 2");
        } finally {
            // Closes the file, the body stream and the response whether or not the write
            // succeeded; the return inside try completes after this block runs.
            RaldenorHelper.close(fos, responseStream, okHttpResponse);
        }

        RaldeNorSDK.getInstance().postError("initVersionVs", "downloadVersionVSBlock failed 5");
        return null;
    }

    // 从assets目录中解析
    public static Map<String, ResStruct> parseVersionVSFromAssets() {
        InputStream is = null;
        try {
            String coreResAssetsPath = getCoreResAssetsPath();
            String fileName = MyMD5Util.getStrMD5("res/version.vs");
            fileName = coreResAssetsPath + File.separator + fileName;

            is = RaldeNorSDK.getInstance().getActivity().getAssets().open(fileName);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();

            byte[] byteArray = bos.toByteArray();
            MyLogger.i("开始格式化核心资源version.vs. bufferSize:" + byteArray.length);
            // fromCdn 0 sets localVersion and also records each MD5-name to name pair in
            // coreResMap.
            return parseVersionVSFromString(byteArray, localResMap, 0);
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
    }

    // 每条记录: 名称长度(1字节) + 名称 + 版本长度(1字节) + 版本 + 32字节MD5
    public static Map<String, ResStruct> parseVersionVSFromString(byte[] byteArray, Map<String, ResStruct> strucList, int fromCdn) {
        int len = byteArray.length;
        if(len <= 0) {
            return null;
        }

        // Replaced on every call, including the assets parse, so a fromCdn 0 call leaves it empty.
        cdnResNames = new LinkedList<>();

        String resName;
        String version;
        String md5;
        int i = 0;
        while(i < len) {
            int keyLen = byteArray[i++];
            resName = new String(byteArray, i, keyLen);
            i = i + keyLen;
            keyLen = byteArray[i++];
            version = new String(byteArray, i, keyLen);
            i = i + keyLen;
            md5 = new String(byteArray, i, 32);
            i = i + 32;

            ResStruct resStruct = strucList.get(resName);
            if(resStruct == null) {
                resStruct = new ResStruct(resName, 0, 0, md5);
            }

            if(fromCdn == 0) {
                String md5ResName = MyMD5Util.getStrMD5(resName);
                resStruct.localVersion = Integer.parseInt(version);
                coreResMap.put(md5ResName, resName);
            } else {
                resStruct.cdnVersion = Integer.parseInt(version);
                cdnResNames.offer(resName);
            }
            resStruct.fMd5 = md5;
            strucList.put(resName, resStruct);
        }
        MyLogger.i("格式化version.vs完成");
        return strucList;
    }

    // 通过服务器地址获取资源相对路径
    public static String getPureResUrl(String resUrl) {
        if(!versionVsIsValid) {
            return null;
        }

        int pos = resUrl.indexOf(RaldenorConfig.resCdnUrl);
        if(pos > -1) {
            String url = resUrl.substring(pos + RaldenorConfig.resCdnUrl.length());
            pos = url.indexOf("?v=");
            if(pos > -1) {
                url = url.substring(0, pos);
            }
            pos = url.indexOf(".");
            if(pos != -1) {
                return url;
            }
        }
        return null;
    }

    // 获取资源服务器绝对路径
    public static String getResUrl(String resFilePath) {
        if(resFilePath == null || RaldenorConfig.resCdnUrl == null) {
            return null;
        }
        return RaldenorConfig.resCdnUrl + resFilePath;
    }

    // 获取资源存放目录
    public static String getResourcePath() {
        return Environment.getExternalStorageDirectory()
                + File.separator + "raldenor_resource"
                + File.separator + RaldenorConfig.updateDownloadPath;
    }

    // 根据给的的路径,查看在sd上是否有对应文件
    // 注意:文件存放的名称为原始文件的Md5值
    public static boolean isFileExistsByMd5(String resName) {
        try {
            String nativeAbsPath = getResAbsPath(resName);
            File file = new File(nativeAbsPath);
            return file.exists();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Appends the name directly to the value of getResourcePath(); no separator is inserted here.
     */
    public static String getResAbsPath(String md5ResName) {
        String fileDir = getResourcePath();
        return fileDir + md5ResName;
    }

    // 获取文件绝对路径, 传入参数:res/trunk/1.mp4
    public static String getResAbsPathByResName(String resName) {
        return getResAbsPath(MyMD5Util.getStrMD5(resName));
    }

    // 获取文件的MINE类型
    public static String getMimeType(String fileUrl) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(mimeType == null || mimeType.isEmpty()) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    // 返回true, 表明需要下载
    public static boolean isResNeedDownload(String resName) {
        // 查看当前版本号的资源,是否可用
        ResStruct resStruct = curResMap.get(resName);
        if(resStruct == null || resStruct.cdnVersion <= 0
                || resStruct.localVersion != resStruct.cdnVersion) {
            return true;
        }
        return false;
    }

    /**
     * Accepts bytes whose MD5 matches the server manifest entry; a resource missing from cdnResMap
     * fails the match. fileByteArray must not be null, because its length is logged on failure.
     */
    public static boolean isFileValid(String resName, byte[] fileByteArray) {
        String fmd5 = MyMD5Util.getFileMD5(fileByteArray);

        ResStruct resStruct = cdnResMap.get(resName);
        if(fmd5 != null && resStruct != null
                && !resStruct.fMd5.isEmpty() && resStruct.fMd5.equals(fmd5)) {
            return true;
        }

        //version.vs文件本身可能无法通过校验
        if (resName != null && resName.indexOf("res/version.vs") != -1) {
            return true;
        }
        MyLogger.d("isFileValid. false" + resName + " " + fmd5 + " " + (resStruct != null ? resStruct.fMd5 : null) + " " + String.valueOf(fileByteArray.length));
        return false;
    }

    /**
     * One manifest entry. localVersion is the version recorded as present locally, cdnVersion is
     * the one the server lists, and the two being equal means the cached file is current.
     */
    public static class ResStruct {
        public String resName;
        public int localVersion;
        public int cdnVersion;
        public String fMd5;

        public ResStruct(String pResName, int pLocalVersion, int pCdnVersion, String pMd5) {
            this.resName = pResName;
            this.localVersion = pLocalVersion;
            this.cdnVersion = pCdnVersion;
            this.fMd5 = pMd5;
        }
    }

    // localResMap
    public static ResStruct getLocalResStruct(String resName) {
        if(localResMap != null) {
            return localResMap.get(resName);
        }
        return null;
    }

    // 根据MD5文件名获取核心资源原始名称
    public static String getCoreAssetsResName(String key) {
        if(coreResMap != null) {
            return coreResMap.get(key);
        }
        return null;
    }

    // 获取core在assets中的路径
    public static final String getCoreResAssetsPath() {
        return "raldenor_resource" + "/" + "coreRes";
    }

}
