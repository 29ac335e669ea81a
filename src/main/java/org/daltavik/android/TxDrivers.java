/*
 * Detects the GPU family, imports a user-picked ZIP as a checked driver package, and tracks which
 * imported driver is selected. pick opens a document picker with request code PICK, and result
 * hands the Uri to install on a worker thread. install copies the archive to cache, validates its
 * entries, metadata and ELF header, then writes a random-id library plus a JSON descriptor into
 * tx_drivers. list, path, select and remove pair those two files by id, and the selected id is
 * kept in preferences under KEY.
 */
package org.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/** Validated import of custom Vulkan drivers as isolated driver packages. */
final class TxDrivers {
    static final String KEY="TX_GPU_DRIVER";
    /**
     * Request code for the picker; the GPU_ values are what gpuFamily returns, with GPU_NONE
     * disabling custom drivers.
     */
    static final int PICK=23073,
        GPU_NONE=0,
        GPU_ADRENO=1,
        GPU_MALI=2,
        GPU_XCLIPSE=3;
    /**
     * Cap of 192 × 1024 × 1024 = 201,326,592 bytes, used for the ZIP copy, the library's declared
     * size and its extraction.
     */
    static final long LIMIT=192L*1024*1024;
    static SharedPreferences prefs(Activity a){return a.getSharedPreferences("betax24_ui",Context.MODE_PRIVATE);}
    /**
     * Creates the folder on demand and throws instead of returning null, so import failures
     * surface as the exception message.
     */
    static File root(Activity a){
        File b=a.getExternalFilesDir(null); if(b==null) throw new IllegalStateException("External app storage unavailable");
        File d=new File(b,"tx_drivers"); if(!d.isDirectory()&&!d.mkdirs()) throw new IllegalStateException("Driver folder unavailable");
        return d;
    }
    /**
     * A stat error other than ENOENT, such as a permission denial, still means the node exists;
     * only a missing path or a non-errno exception gives false.
     */
    static boolean nodeExists(String path){
        try{
            Os.stat(path);
            return true;
        }catch(ErrnoException e){
            return e.errno!=OsConstants.ENOENT;
        }catch(Exception e){
            return false;
        }
    }

    static int gpuFamily(){
        if(nodeExists("/dev/kgsl-3d0"))
            return GPU_ADRENO;
        if(nodeExists("/dev/mali0"))
            return GPU_MALI;

        // The fields are joined in lowercase so one substring search covers all of them, and the
        // test order decides overlaps: an id holding both "qcom" and "mali" yields GPU_ADRENO.
        String id=(Build.SOC_MANUFACTURER+" "+Build.HARDWARE+" "+Build.BOARD).toLowerCase(Locale.ROOT);
        if(id.contains("qualcomm")||id.contains("qcom"))
            return GPU_ADRENO;
        if(id.contains("mediatek")||id.contains("mt6")||id.contains("tensor")||id.contains("mali"))
            return GPU_MALI;

        if(id.contains("samsung")||id.contains("exynos")||id.contains("s5e")){
            // Samsung uses one Exynos label for both AMD-derived Xclipse GPUs
            // and Mali GPUs, so read the real render-node driver when exposed.
            for(int i=128;i<136;i++){
                // Render nodes renderD128 to renderD135 are probed; the driver entry resolves
                // through its link to a path naming the kernel driver.
                File driver=new File("/sys/class/drm/renderD"+i+"/device/driver");
                try{
                    String name=driver.getCanonicalPath().toLowerCase(Locale.ROOT);
                    if(name.contains("amdgpu")||name.contains("sgpu"))
                        return GPU_XCLIPSE;
                    if(name.contains("mali")||name.contains("panfrost")||name.contains("panthor"))
                        return GPU_MALI;
                }catch(Exception ignored){}
            }
            return GPU_MALI;
        }

        return GPU_NONE;
    }

    static String gpuLabel(){
        switch(gpuFamily()){
            case GPU_ADRENO: return "Adreno GPU";
            case GPU_MALI: return "Mali GPU";
            case GPU_XCLIPSE: return "Samsung Xclipse GPU";
            default: return "Standard Vulkan GPU";
        }
    }

    static String recommendedDriversLabel(){
        switch(gpuFamily()){
            case GPU_ADRENO: return "Turnip / Qualcomm Adreno";
            case GPU_MALI: return "MaliSX2 / PanVK";
            case GPU_XCLIPSE: return "RADV (Xclipse)";
            default: return "System Vulkan";
        }
    }

    static boolean supported(){return gpuFamily()!=GPU_NONE;}
    /**
     * Ids are "tx_" plus 32 lowercase hex digits, the form install builds from a UUID without
     * dashes, so they contain no path separators.
     */
    static boolean validId(String id){return id!=null&&id.matches("tx_[0-9a-f]{32}");}
    static String selected(Activity a){return prefs(a).getString(KEY,"");}
    /**
     * Returns a path relative to the external files folder, or an empty string when unsupported,
     * invalid, missing or when the folder cannot be obtained.
     */
    static String path(Activity a){
        String id=selected(a);
        if(!supported()||!validId(id)) return "";
        try{return new File(root(a),id+".so").isFile()?"tx_drivers/"+id+".so":"";}catch(Exception e){return "";}
    }
    static void select(Activity a,String id){
        // An empty id clears the selection and skips every check; any other id must pass the same
        // checks as path.
        if(!id.isEmpty()&&(!supported()||!validId(id)||!new File(root(a),id+".so").isFile())) throw new IllegalArgumentException("Driver unavailable or incompatible");
        prefs(a).edit().putString(KEY,id).commit();
    }
    /**
     * pick and remove call this first, so nothing changes while the game activity is registered.
     */
    static boolean idle(GameStart a){
        if(GameActivity.txActive!=null){
            Toast.makeText(a,"Close the game completely before changing drivers.",Toast.LENGTH_LONG).show();return false;
        }
        return true;
    }
    static void pick(GameStart a){
        if(!idle(a))return;
        if(!supported()){
            return;
        }
        new AlertDialog.Builder(a).setTitle("Import "+gpuLabel()+" driver")
            .setMessage("Detected "+gpuLabel()+". Only import "+recommendedDriversLabel()+" driver ZIP packages from trusted sources. An incompatible driver will automatically fall back to the system driver.")
            .setNegativeButton("Cancel",null)
            .setPositiveButton("Choose ZIP",(d,w)->{
                // Any openable file may be chosen; the package is validated in install, not by
                // MIME type.
                Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.startActivityForResult(i,PICK);
            }).show();
    }
    /**
     * A successful pick runs the import off the UI thread, since it copies up to LIMIT bytes; a
     * cancel refreshes the page at once.
     */
    static void result(GameStart a,int rc,Intent data){
        if(rc==Activity.RESULT_OK&&data!=null&&data.getData()!=null){
            final Uri uri=data.getData();
            Toast.makeText(a,"Checking GPU driver package...",Toast.LENGTH_SHORT).show();
            new Thread(()->{
                String message;
                try{
                    message="Imported: "+install(a,uri);
                }catch(Exception e){
                    message="Import failed: "+e.getMessage();
                }
                final String result=message;
                a.runOnUiThread(()->{
                    // The activity may have closed during the import, so the toast and refresh are
                    // skipped then.
                    if(!a.isFinishing()&&!a.isDestroyed()){
                        Toast.makeText(a,result,Toast.LENGTH_LONG).show();
                        a.txDriversPage();
                    }
                });
            },"tx-driver-import").start();
        }else a.txDriversPage();
    }
    /**
     * Fails once the running total passes limit, before writing that chunk, so out never receives
     * more than limit bytes.
     */
    static void copy(InputStream in,OutputStream out,long limit) throws IOException{
        byte[] b=new byte[65536]; long total=0; int r;
        while((r=in.read(b))!=-1){total+=r;if(total>limit)throw new IOException("Package too large");out.write(b,0,r);} }
    static String text(ZipFile z,ZipEntry e)throws Exception{ByteArrayOutputStream o=new ByteArrayOutputStream();try(InputStream in=z.getInputStream(e)){copy(in,o,65536);}return o.toString("UTF-8");}
    /**
     * Files shorter than 64 bytes fail in readFully; the header must be ELF, 64-bit,
     * little-endian, a shared object (type 3) for machine 183, AArch64.
     */
    static void elf(File f)throws Exception{byte[]h=new byte[64];try(DataInputStream in=new DataInputStream(new FileInputStream(f))){in.readFully(h);}
        if(h[0]!=0x7f||h[1]!='E'||h[2]!='L'||h[3]!='F'||h[4]!=2||h[5]!=1||h[16]!=3||h[17]!=0||(h[18]&255)!=183||h[19]!=0)throw new IOException("Unsupported driver file");}
    static String install(Activity a,Uri uri)throws Exception{
        if(!supported()) throw new IOException("This device does not support custom Vulkan drivers");
        // ok turns true only after both outputs are written; finally always deletes the temp ZIP
        // and, otherwise, any partial outputs.
        File zipFile=File.createTempFile("txdriver",".zip",a.getCacheDir()); File lib=null,meta=null; boolean ok=false;
        try{
            // ZipFile needs a local file, so the stream is copied first; a null stream becomes an
            // error.
            try(InputStream in=a.getContentResolver().openInputStream(uri); OutputStream out=new FileOutputStream(zipFile)){if(in==null)throw new IOException("Cannot open ZIP");copy(in,out,LIMIT);}
            try(ZipFile z=new ZipFile(zipFile)){
                ArrayList<ZipEntry> libs=new ArrayList<>(); ZipEntry metaEntry=null; HashSet<String>seen=new HashSet<>(); int n=0;
                // Each entry fails on a count above 256, a duplicate name, a leading slash, a
                // backslash or a ".." segment.
                Enumeration<?extends ZipEntry>en=z.entries();
                while(en.hasMoreElements()){ZipEntry e=en.nextElement();String nm=e.getName();if(++n>256||!seen.add(nm)||nm.startsWith("/")||nm.contains("\\")||Arrays.asList(nm.split("/")).contains(".."))throw new IOException("Invalid ZIP structure");
                    // Only base names count: one meta.json or metadata.json anywhere, and every
                    // .so is collected, so two libraries in separate folders fail below.
                    if(!e.isDirectory()){String b=nm.substring(nm.lastIndexOf('/')+1);if(b.equals("meta.json")||b.equals("metadata.json")){if(metaEntry!=null)throw new IOException("Multiple metadata files");metaEntry=e;}if(b.endsWith(".so"))libs.add(e);}}
                if(metaEntry==null||libs.size()!=1)throw new IOException("Expected metadata and exactly one driver library");
                // libraryName must equal the base name, e.g. "libx.so" matches entry
                // "drv/libx.so".
                JSONObject m=new JSONObject(text(z,metaEntry)); String so=m.optString("libraryName",""); ZipEntry libEntry=libs.get(0); String base=libEntry.getName(); base=base.substring(base.lastIndexOf('/')+1);
                if(!so.equals(base))throw new IOException("Driver libraryName mismatch");
                int minApi=m.optInt("minApi",0); if(minApi>Build.VERSION.SDK_INT)throw new IOException("Requires a newer Android version");
                // getSize is -1 when unknown, leaving only the limit inside copy.
                if(libEntry.getSize()>LIMIT)throw new IOException("Driver library too large");
                // File names come from a random UUID, never from the archive.
                String id="tx_"+UUID.randomUUID().toString().replace("-",""); File d=root(a); lib=new File(d,id+".so"); meta=new File(d,id+".json");
                // A failed elf check leaves ok false, so the extracted library is deleted.
                try(InputStream in=z.getInputStream(libEntry);OutputStream out=new FileOutputStream(lib)){copy(in,out,LIMIT);}elf(lib);
                JSONObject descriptor=new JSONObject();descriptor.put("id",id);descriptor.put("name",m.optString("name",so));descriptor.put("version",m.optString("driverVersion",""));descriptor.put("library",so);descriptor.put("minApi",minApi);
                try(OutputStream o=new FileOutputStream(meta)){o.write(descriptor.toString().getBytes("UTF-8"));}ok=true;return descriptor.optString("name");
            }
        }finally{zipFile.delete(); if(!ok){if(lib!=null)lib.delete();if(meta!=null)meta.delete();}}
    }
    static String readSmall(File f)throws Exception{ByteArrayOutputStream o=new ByteArrayOutputStream();try(InputStream in=new FileInputStream(f)){copy(in,o,65536);}return o.toString("UTF-8");}
    /**
     * A descriptor is listed only if its id is valid, its file is named id.json and the .so
     * exists; bad files or a missing folder shorten the list instead of throwing.
     */
    static ArrayList<JSONObject>list(Activity a){ArrayList<JSONObject>r=new ArrayList<>();try{File d=root(a);File[]fs=d.listFiles();if(fs==null)return r;for(File f:fs)if(f.getName().endsWith(".json"))try{JSONObject j=new JSONObject(readSmall(f));String id=j.optString("id");if(validId(id)&&f.getName().equals(id+".json")&&new File(d,id+".so").isFile())r.add(j);}catch(Exception ignored){}}catch(Exception ignored){}return r;}
    /**
     * Checks "result=ok" before the fallback markers and "result=trying" last, so a file holding
     * both ok and trying reports success.
     */
    static String lastResult(Activity a){try{File f=new File(a.getExternalFilesDir(null),"games/0100E8901E74C000/vk_driver_result.txt");if(!f.isFile())return "System driver";String s=readSmall(f);boolean fallback=s.contains("result=fell back")||s.contains("result=skipped")||s.contains("result=not used");if(s.contains("result=ok"))return "Custom driver started successfully";if(fallback)return "System driver used for compatibility";if(s.contains("result=trying"))return "Custom driver selected";return "Previous driver session ended";}catch(Exception e){return "Driver status unavailable";}}
    /**
     * Clears a matching selection first, then deletes the library, descriptor and internal cached
     * copy; only a failed library delete is reported.
     */
    static void remove(GameStart a,String id){if(!idle(a)||!validId(id))return;new AlertDialog.Builder(a).setTitle("Remove driver?").setMessage("Only this imported driver will be removed.").setNegativeButton("Cancel",null).setPositiveButton("Remove",(d,w)->{try{if(selected(a).equals(id))select(a,"");File dir=root(a);if(!new File(dir,id+".so").delete())throw new IOException("Could not remove library");new File(dir,id+".json").delete();File cached=new File(a.getFilesDir(),"vk_driver/"+id+".so");if(cached.isFile())cached.delete();a.txDriversPage();}catch(Exception e){Toast.makeText(a,e.getMessage(),Toast.LENGTH_LONG).show();}}).show();}
}
