/*
 * Checks for and applies updates to the app's source package and native build. checkHotUpdate
 * decodes the local version record from readLocalVersion, fetches a remote version JSON from the
 * record's config URL and compares versions. When strong update is enabled and the native versions
 * differ, a dialog points to a download URL. Otherwise, when hot update is enabled and the source
 * versions differ, a zip is downloaded to files/source.zip, files/source is cleared with
 * deleteDirectory and refilled from the zip, and a restart is offered. Both paths end in
 * showDialog, whose type code selects the confirm action, with settings read from the shared
 * AppConfig.Instance.
 */
package update;

import androidx.appcompat.app.AlertDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.myapp.app.MainActivity;
import com.myapp.utils.JwtUtils;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class UpdateManager {

    /**
     * Host activity supplying the files directory, the dialog context, restartSelf and
     * startActivity.
     */
    public MainActivity activity;

    public UpdateManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The remote config is fetched through Utils.httpGetString, whose returned string is used
     * directly on the calling thread; only the zip download is handed off to OkHttp's worker
     * thread.
     */
    public void checkHotUpdate(){
        String version = this.readLocalVersion();
        try {

            // JwtUtils.mainDecode turns the local record into JSON holding configURL,
            // sourceVersion and optionally nativeVersion.
            JSONObject localObj = JwtUtils.mainDecode(version);
            String url = localObj.getString("configURL");
            String sourceVersionString = localObj.getString("sourceVersion");
            String nativeVersionString = "";
            // JSONObject.getString throws when the key is absent; the catch leaves the string
            // empty, which below maps nativeVersion to -1.
            try {
                nativeVersionString = localObj.getString("nativeVersion");
            }catch (Exception e){
                e.printStackTrace();
            }
            // A non-numeric sourceVersion makes parseInt throw NumberFormatException, which the
            // outer catch logs, ending the check with no update.
            int sourceVersion = Integer.parseInt(sourceVersionString);
            // -1 marks an unknown native version; the strong-update branch requires a known one.
            int nativeVersion = -1;
            if(nativeVersionString != null && !nativeVersionString.isEmpty()){
                nativeVersion = Integer.parseInt(nativeVersionString);
            }

            // Appends the current Unix time in seconds as a query, so each check requests a
            // distinct URL and HTTP caches are bypassed.
            url = url  + "?" + (System.currentTimeMillis() / 1000);
            Log.i("UpdateManager", "checkVelmoraHotUpdate url:" + url);

            String result = Utils.httpGetString(url);

            // The remote JSON carries the package download url, the source version and an optional
            // native_version, parsed with the same missing-key rule as the local record.
            JSONObject resultObj = new JSONObject(result);
            String updateUrl = resultObj.getString("url");
            String updateSourceVersionString = resultObj.getString("version");
            String updateNativeVersionString = "";
            try {
                updateNativeVersionString = resultObj.getString("native_version");
            }catch (Exception e){
                e.printStackTrace();
            }
            int updateSourceVersion = Integer.parseInt(updateSourceVersionString);
            int updateNativeVersion = -1;
            if(updateNativeVersionString != null && !updateNativeVersionString.isEmpty()){
                updateNativeVersion = Integer.parseInt(updateNativeVersionString);
            }

            // Example: strongUpdate.open is "2", local nativeVersion 3, remote native_version 4,
            // so a type 2 dialog with a cancel button appears; with open "1" an empty cancel is
            // passed instead, so there is no cancel button and confirming exits after opening the
            // URL. Any difference triggers it, not only a higher remote version.
            if(AppConfig.Instance.strongUpdate != null && (AppConfig.Instance.strongUpdate.open.equals("1") ||
                    AppConfig.Instance.strongUpdate.open.equals("2")) && nativeVersion != -1 && (nativeVersion != updateNativeVersion)){
                String updateTitle = AppConfig.Instance.strongUpdate.title;
                String updateContent = AppConfig.Instance.strongUpdate.content;
                String updateConform  = AppConfig.Instance.strongUpdate.conform;
                String updateUpdateUrl = AppConfig.Instance.strongUpdate.url;
                String updateCancel = AppConfig.Instance.strongUpdate.cancel;
                showDialog(2, updateTitle, updateContent,  updateConform, AppConfig.Instance.strongUpdate.open.equals("1") ? "" : updateCancel, updateUpdateUrl);

            }else if(AppConfig.Instance.hotUpdate != null && AppConfig.Instance.hotUpdate.open.equals("1") && updateSourceVersion != sourceVersion){

                // Reached only when the strong update did not apply: with hotUpdate.open "1",
                // local sourceVersion 5 and remote version 6, the package is downloaded; a lower
                // remote version triggers it too.
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(20L, TimeUnit.SECONDS);//设置连接超时时间
                clientBuilder.readTimeout(5L, TimeUnit.SECONDS);//设置读写超时时间
                clientBuilder.writeTimeout(5L, TimeUnit.SECONDS);//设置读写超时时间
                //构建源码包下载请求
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(updateUrl);
                Request request = requestBuilder.build();


                // enqueue returns at once and the callbacks run on an OkHttp worker thread, which
                // is why showDialog prepares its own Looper.
                clientBuilder.build().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream is = null;
                        byte[] buf = new byte[4096];
                        int len = 0;
                        FileOutputStream fos = null;
                        try {
                            is = response.body().byteStream();
                            // A non-2xx status becomes an IOException so the catch returns before
                            // the installed source is touched.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            // The whole package is written to files/source.zip first; files/source
                            // is deleted only after this download completes.
                            File file = new File(activity.getFilesDir(), "source.zip");
                            fos = new FileOutputStream(file);
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return; // 下载失败：保留已安装的源码
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {

                                }

                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {

                                }
                            }
                        }

                        //zip解压
                        File file = new File(activity.getFilesDir(), "source.zip");
                        String desFileName = activity.getFilesDir().getAbsolutePath() + "/source";
                        // Old source is removed so files absent from the new package do not
                        // linger; the return value is ignored, so a missing directory on first
                        // install is fine.
                        deleteDirectory(desFileName);

                        ZipFile zipFile = null;
                        try {
                            zipFile = new ZipFile(file);
                            Enumeration<? extends ZipEntry> emu = zipFile.entries();
                            int BUFFER = 1024;
                            byte[] buffer = new byte[BUFFER];
                            // Canonical destination with a trailing separator, so the prefix test
                            // below rejects both "../" escapes and sibling paths such as
                            // files/sourceX.
                            String desDir = new File(desFileName).getCanonicalPath() + File.separator;
                            while (emu.hasMoreElements()) {
                                ZipEntry entry = emu.nextElement();
                                /*文件夹直接跳过*/
                                if (entry.getName().endsWith("/")) {
                                    continue;
                                }
                                /*用相对路径创建文件夹*/
                                final File desFile = new File(desFileName, entry.getName());
                                /*跳过路径逃出 source 目录的条目*/
                                if (!desFile.getCanonicalPath().startsWith(desDir)) {
                                    // Example: an entry "../x.txt" resolves to files/x.txt, which
                                    // lacks the files/source/ prefix, so nothing is written for
                                    // it.
                                    continue;
                                }
                                final InputStream entryIs = new BufferedInputStream(zipFile.getInputStream(entry));

                                // Parent directories are created here rather than from directory
                                // entries, which are skipped above.
                                if (!desFile.exists()) {
                                    final File parentFile = desFile.getParentFile();
                                    parentFile.mkdirs();
                                    desFile.createNewFile();
                                }
                                OutputStream os = new BufferedOutputStream(new FileOutputStream(desFile));
                                int count = 0;


                                // Copies the entry in 1024-byte chunks until read returns -1 at
                                // end of entry.
                                while ((count = entryIs.read(buffer, 0, BUFFER)) != -1) {
                                    os.write(buffer, 0, count);
                                }
                                entryIs.close();
                                os.close();

                            }
                            zipFile.close();
                            // The zip is deleted only after every entry is processed; on an
                            // IOException the return leaves it in place and no dialog is shown.
                            file.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }

                        try {
                            // Type 11 makes confirm restart the app, and with no cancel text and a
                            // non-cancelable dialog the user cannot close it any other way.
                            String updateTitle = AppConfig.Instance.hotUpdate.title;
                            String updateContent = AppConfig.Instance.hotUpdate.content;
                            String updateConform = AppConfig.Instance.hotUpdate.conform;
                            showDialog(11, updateTitle, updateContent, updateConform, "", "");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** 读取本地源码包版本 */
    public final String readLocalVersion(){
        // file.length() is 0 for both a missing and an empty file, so either falls back to the
        // bundled asset; once files/source holds a non-empty version.txt, that copy takes
        // precedence.
        File file = new File(activity.getFilesDir() + "/source", "version.txt");
        if(file.length() > 0){
            return Utils.readFileString(file);
        }
        return Utils.readAssetString(activity, "source/version.txt");
    }

    //递归删除目录下的所有文件及子目录下所有文件
    public final boolean deleteDirectory(String dir){
        //如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;
        File dirFile = new File(dir);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            // Returning false for a missing path lets the hot update call this before the first
            // extraction without special handling.
            return false;
        }
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // listFiles returns null on an I/O error, which the loop guard treats as an empty
        // directory.
        for (int i = 0;files!=null&& i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                if (files[i].exists()) {
                    files[i].delete();
                } else {
                    break;
                }

            }
            //删除子目录
            else {
                // Recurses into each subdirectory; the first failed subdirectory deletion stops
                // the loop and makes the whole call return false.
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        // File deletions in the loop are not checked, so the result rests on the subdirectories
        // and on deleting this directory itself, which fails if anything is left in it.
        if (!flag) return false;
        //删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a non-cancelable alert whose type sets the confirm action: 11 restarts after 1000 ms,
     * 1 exits the process, and 2 opens url in a viewer, exiting too when cancel is empty. An empty
     * cancel omits the negative button.
     */
    public final void showDialog(final int type, String title, final String tip, final String confirm, final String cancel, final String url) {
        // Looper.prepare throws if this thread already has a Looper, so this must run on a thread
        // without one, such as the OkHttp callback thread.
        Looper.prepare();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(tip);//设置内容
        alertDialog.setCancelable(false);//设置点击空白处无效
        alertDialog.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Checked apart from the 1/2 chain, so after restartSelf the flow falls through to
                // the dismiss.
                if(type == 11){
                    activity.restartSelf(1000L);
                }
                if (type == 1) {
                    System.exit(0);
                } else if (type == 2) {
                    // With an empty url nothing is opened and the dialog simply closes, even when
                    // cancel is empty.
                    if (!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        activity.startActivity(intent);
                        // An empty cancel marks a forced update: the process exits right after
                        // handing off the URL.
                        if (TextUtils.isEmpty(cancel)) {
                            System.exit(0);
                        }
                    }
                }
                dialogInterface.dismiss();
            }
        });
        if (!TextUtils.isEmpty(cancel)) {
            alertDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        alertDialog.create().show();
        // Looper.loop dispatches this thread's messages, including the dialog's, and does not
        // return until the looper is quit.
        Looper.loop();
    }
}
