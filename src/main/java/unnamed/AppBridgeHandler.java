/*
 * Dispatches method calls from the app's UI layer to Android services on behalf of MainActivity,
 * answering each through the CallResult it is handed. Mode 0 serves only the pending unlock token
 * and in-app browser tabs. Every other mode serves app listing and launching, sensors,
 * permissions, vibration and tones, sharing, setup checks and the seal feature. Seal state lives
 * in the "onus_seal" preferences (sealed set, per-app open_until: expiries, override_until, code
 * hash, onboarding) and setup progress in "onus_setup", so several calls write what others later
 * report. Permission requests park their CallResult on the activity instead of answering at once.
 */
package unnamed;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.dratevik.launcher.MainActivity;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Method call handler for the launcher: mode 0 serves the pending/browse calls, any other mode the app, setup and seal calls. */
public final class AppBridgeHandler implements CallHandler {
    /**
     * Fixed for the handler's lifetime, so one instance never switches between the two call sets.
     */
    public final int mode;
    /**
     * Every call reads or writes state through this activity: its preferences, system services,
     * parked permission results and tone generator.
     */
    public final MainActivity activity;
    public AppBridgeHandler(final MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    /**
     * Each branch either answers result itself or hands it on (to a background task or a parked
     * permission slot); unknown method names get notImplemented in both modes.
     */
    @Override public final void handleCall(MethodCall call, CallResult result) throws FileNotFoundException {
        switch (mode) {
            case 0:
                final String m=call.method;
                // The token is handed out once: it is cleared right after being sent, so a second
                // call answers null until the activity stores a new one.
                if (m.equals("pending")){result.success(activity.pendingUnlockToken);activity.pendingUnlockToken=null;return;}
                // Only a String argument enters this branch; browse with any other argument falls
                // through to notImplemented.
                if (m.equals("browse") && call.arguments instanceof String url){
                    boolean ok=false;
                    // Builds a Custom Tabs launch with a black toolbar and navigation bar and sets
                    // the colour scheme and title visibility extras on the builder's intent before
                    // build.
                    try { CustomTabsBuilder cib=new CustomTabsBuilder();
                        Intent tabIntent=cib.intent;
                        Bundle colors=new Bundle();
                        colors.putInt("android.support.customtabs.extra.TOOLBAR_COLOR",Color.BLACK);
                        colors.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR",Color.BLACK);
                        cib.colorBundle=colors;
                        tabIntent.putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME",2);
                        tabIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY",1);
                        // build yields the launch Intent as first and a start-options Bundle as
                        // second; both are passed to startActivity together.
                        ResultPair cit=cib.build();
                        Intent launch=(Intent)cit.first;
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launch.setData(Uri.parse(url));activity.startActivity(launch,(Bundle)cit.second);ok=true;
                    }catch(Exception ig){ok=false;}
                    // Any exception while building or starting, including a URL no browser can
                    // open, is reported as false rather than as an error.
                    result.success(ok);return;
                }
                result.notImplemented();
                break;
            default:
                final String nm=call.method;
                switch(nm){
            case "appIcon": {
              final String pkg=call.argument("package");
              final Number szv=call.argument("size");
              // Size defaults to 144 when absent; intValue truncates a fractional Number, so 96.7
              // becomes 96.
              final int size=szv!=null?szv.intValue():144;
              // Icon work runs on a new thread and result is handed to AppIconTask, so this branch
              // answers nothing itself.
              new Thread(new AppIconTask(activity,pkg,size,result,0)).start();
              break;
            }
            case "hasCameraPermission": {
              result.success(activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
              break;
            }
            case "hasActivityPermission": {
              // Before Q activity recognition is not a runtime permission, so the check answers
              // true on those versions.
              result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED);
              break;
            }
            case "sensorAvailable": {
              final String kind=call.argument("kind");
              // Camera is judged by the any-camera system feature; every other kind starts false
              // and is resolved against SensorManager below.
              boolean has=Objects.equal(kind,"camera") ? activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) : false;
              if(!(Objects.equal(kind,"camera"))){
                Integer type=null;
                if(kind!=null){
                  // Unknown kinds, and a null kind, leave type null, so the answer stays false.
                  type=switch(kind){
                    case "motion" -> Sensor.TYPE_ACCELEROMETER;
                    case "steps" -> Sensor.TYPE_STEP_COUNTER;
                    case "light" -> Sensor.TYPE_LIGHT;
                    case "proximity" -> Sensor.TYPE_PROXIMITY;
                    default -> null;
                  };
                }
                if(type!=null){
                  // A missing SensorManager is treated exactly like a missing sensor.
                  SensorManager sensorManager=activity.getSystemService(Context.SENSOR_SERVICE) instanceof SensorManager sm ? sm : null;
                  Sensor s=sensorManager==null?null:sensorManager.getDefaultSensor(type);
                  has=(s!=null);
                }
              }
              result.success(has);
              break;
            }
            // Uses the same kind mapping as sensorAvailable but answers the default sensor's
            // maximum range, or null for camera, unknown kinds or a missing sensor.
            case "sensorRange": {
              final String kind=call.argument("kind");
              Integer type=null;
              if(kind!=null){
                type=switch(kind){
                  case "motion" -> Sensor.TYPE_ACCELEROMETER;
                  case "steps" -> Sensor.TYPE_STEP_COUNTER;
                  case "light" -> Sensor.TYPE_LIGHT;
                  case "proximity" -> Sensor.TYPE_PROXIMITY;
                  default -> null;
                };
              }
              Double range=null;
              if(type!=null){
                SensorManager sensorManager=activity.getSystemService(Context.SENSOR_SERVICE) instanceof SensorManager sm ? sm : null;
                Sensor s=sensorManager==null?null:sensorManager.getDefaultSensor(type);
                if(s!=null) range=Double.valueOf(s.getMaximumRange());
              }
              result.success(range);
              break;
            }
            case "sealedPackages": {
              List<String> v=null;
              // Answers null, not an empty list, when no sealed set was ever saved, which keeps a
              // never-saved set distinct from a saved empty one.
              if(activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).contains("sealed_packages")){
                Set<String> empty=EmptySetConstants.EMPTY;
                Set<String> set=activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).getStringSet("sealed_packages",empty);
                // Falls back to the empty set if the stored set reads back null.
                v=CollectionUtils.toList(set!=null?set:empty);
              }
              result.success(v);
              break;
            }
            case "holdAwake": {
              // Each flag is compared with Boolean.TRUE, so null or any non-Boolean value counts
              // as off.
              activity.applyWakeLocks(Objects.equal(call.argument("on"),Boolean.TRUE),Objects.equal(call.argument("screenOffWhenCovered"),Boolean.TRUE));
              result.success(null);
              break;
            }
            case "requestCameraPermission": {
              // Already granted answers true at once; otherwise result is parked on the activity
              // and the request is sent under cameraPermissionRequestCode.
              if(activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                result.success(Boolean.TRUE);
              }else{
                // Only one camera request is tracked: an older parked result is answered false
                // before being replaced, so no caller is left waiting.
                if(activity.cameraPermissionResult != null) activity.cameraPermissionResult.success(Boolean.FALSE);
                activity.cameraPermissionResult = result;
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, activity.cameraPermissionRequestCode);
              }
              break;
            }
            case "requestActivityPermission": {
              // A runtime grant is asked only from Q on and only when missing; older versions and
              // granted cases answer true immediately, with the same single-slot parking as the
              // camera request.
              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED){
                if(activity.activityPermissionResult != null) activity.activityPermissionResult.success(Boolean.FALSE);
                activity.activityPermissionResult = result;
                activity.requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, activity.activityPermissionRequestCode);
              }else{
                result.success(Boolean.TRUE);
              }
              break;
            }
            case "buzz": {
              final Number mv=call.argument("ms");
              // Duration defaults to 400 ms when ms is absent; longValue truncates a fractional
              // value.
              final long ms=(mv!=null?mv:Integer.valueOf(400)).longValue();
              // From S the vibrator comes from VibratorManager, earlier from the vibrator service
              // itself; a missing or non-vibrating device skips vibration but still answers null.
              Vibrator vib=Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) instanceof VibratorManager vm ? vm.getDefaultVibrator() : null) : (activity.getSystemService(Context.VIBRATOR_SERVICE) instanceof Vibrator v ? v : null);
              if(vib!=null && vib.hasVibrator()){
                // VibrationEffect exists only from O, so earlier versions use the plain
                // millisecond call.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                  vib.vibrate(ReceiverCompat.oneShotEffect(ms));
                }else{
                  vib.vibrate(ms);
                }
              }
              result.success(null);
              break;
            }
            case "tick": {
              // The tone generator is created lazily and kept on the activity for reuse; if
              // construction throws it stays null, and each later tick retries creation.
              if(activity.toneGenerator == null){
                ToneGenerator tg; try { tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 80); } catch (RuntimeException e) { tg = null; }
                activity.toneGenerator = tg;
              }
              // Plays a 70 ms beep at volume 80 on the music stream; with no generator the tick is
              // silent but still answers null.
              if(activity.toneGenerator != null) activity.toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 70);
              result.success(null);
              break;
            }
            case "essentialApps": {
              final var defaults=DefaultPackages.DEFAULTS;
              final String dialer=DefaultPackages.defaultDialer(activity);
              final String sms=DefaultPackages.defaultSms(activity);
              // Passes DEFAULTS through three SetOps.difference calls, against the default dialer
              // and SMS packages, then systemPackages, then launcherPackages, and answers what
              // remains as a list.
              result.success(CollectionUtils.toList(SetOps.difference(SetOps.difference(SetOps.difference(defaults,ArrayUtils.asSet(new String[]{dialer,sms})),DefaultPackages.systemPackages(activity)),DefaultPackages.launcherPackages(activity))));
              break;
            }
            case "requestBattery": {
              // Targets the system dialog that exempts this package from battery optimization; if
              // no activity resolves it, the app details screen is used instead, and that screen
              // is also given to tryStartActivity as its second intent.
              Intent b=new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.fromParts("package",activity.getPackageName(),null));
              result.success(activity.tryStartActivity(b.resolveActivity(activity.getPackageManager()) != null ? b : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",activity.getPackageName(),null)),new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",activity.getPackageName(),null))));
              break;
            }
            // opened_unlock is saved before the launch attempt, so setupState reports it even if
            // the details screen fails to open.
            case "openUnlock":{ activity.getSharedPreferences("onus_setup",MainActivity.MODE_PRIVATE).edit().putBoolean("opened_unlock",true).apply(); result.success(activity.tryStartActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",activity.getPackageName(),null)))); break; }
            // Saves tried_switch and the attempt time as pending_since in onus_setup, then passes
            // both accessibility intents to tryStartActivity and answers its result.
            case "openOnusSwitch": { final long stamp=System.currentTimeMillis(); activity.getSharedPreferences("onus_setup",MainActivity.MODE_PRIVATE).edit().putBoolean("tried_switch",true).putLong("pending_since",stamp).apply(); result.success(activity.tryStartActivity(AccessibilityIntents.settingsIntent(activity),AccessibilityIntents.serviceIntent(activity))); break; }
            // A missing home handler or a security refusal answers false instead of throwing.
            case "goHome": { final Intent h=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME); boolean ok=false; try{ activity.startActivity(h.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); ok=true; }catch(ActivityNotFoundException | SecurityException ig){ ok=false; } result.success(ok); break; }
            // Launch failures are swallowed, so this call answers null in every case.
            case "openAppSettings":{ final Intent det = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",activity.getPackageName(),null)); try { activity.startActivity(det.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch(ActivityNotFoundException | SecurityException ig) {} result.success(null); break; }
            // Answers a map from package name to open_until expiry, keeping only Long values later
            // than now. With now 1000, open_until:a=1500 and open_until:b=900 yield just a to
            // 1500.
            case "openApps": {
              final long n=System.currentTimeMillis();
              final Map<String,?> all=activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).getAll();
              final Map<String,Object> open=new LinkedHashMap<>();
              // Collects the open_until: entries first, in the preference map's iteration order,
              // before the expiry filter runs.
              for (Map.Entry<String,?> e : all.entrySet()) { if (e.getKey().startsWith("open_until:")) open.put(e.getKey(), e.getValue()); }
              final List<KeyValue> live=new ArrayList<>();
              for (Map.Entry<String,Object> e : open.entrySet()) {
                String key=e.getKey();
                Long v = e.getValue() instanceof Long lv ? lv : null;
                if (v!=null && v.longValue()>n) {
                  if (key.startsWith("open_until:")) key=key.substring("open_until:".length());
                  live.add(new KeyValue(key,v));
                }
              }
              result.success(MapBuilder.fromEntries(live));
              break;
            }
            // An unset or expired override reads as 0, so callers only see a future time or 0.
            case "overrideUntil": { final long v = activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).getLong("override_until",0L); result.success(v > System.currentTimeMillis() ? v : 0L); break; }
            // an override lasts at most 49 hours when held, else 26 hours
            case "override": { final Number uv=call.argument("until"); final long until=uv!=null?uv.longValue():0L; final boolean hold=Objects.equal(call.argument("hold"),Boolean.TRUE); activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).edit().putLong("override_until",Math.min(until,System.currentTimeMillis()+(hold?176400000L:93600000L))).apply(); final long ov=activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).getLong("override_until",0L); result.success(ov>System.currentTimeMillis()?ov:0L); break; }
            // Grants package an open window of the given minutes (30 by default), capped at 120
            // minutes from now, so minutes=180 stores now plus 7,200,000 ms. The same editor first
            // removes every open_until: entry already expired, pruning stale windows on each
            // unlock. Unless launch is exactly false the app's launch intent is started, with
            // failures swallowed. The answer is the stored expiry read back; a missing or empty
            // package answers 0 and writes nothing.
            case "unlockApp": { final String pkg=call.argument("package"); if(pkg==null || pkg.length()==0){ result.success(0L); break; } final Number mins=call.argument("minutes"); final long until = (mins!=null?mins.longValue():30L) * 60L*1000L + System.currentTimeMillis(); final long n=System.currentTimeMillis(); final SharedPreferences.Editor ed = activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).edit(); activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).getAll().forEach((key,value)->{ if(key.startsWith("open_until:") && (value instanceof Long u ? u : 0L) <= n) { ed.remove(key); } }); ed.putLong("open_until:" + pkg, Math.min(until, n + 120L*60L*1000L)).apply(); if(!Objects.equal(call.argument("launch"),Boolean.FALSE)){ final Intent li= pkg.length()==0 ? null : activity.getPackageManager().getLaunchIntentForPackage(pkg); if(li!=null) try { activity.startActivity(li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch(ActivityNotFoundException | SecurityException ig) {} } result.success(activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).getLong("open_until:" + pkg, 0L)); break; }
            case "setCode": {
              final String code=call.argument("code"); final String current=call.argument("current");
              boolean ok=false;
              // the code is 6 to 12 decimal digits
              if(code!=null && code.length()>=6 && code.length()<13){
                // Only ASCII '0' to '9' pass; any other character, including other scripts'
                // digits, rejects the code.
                boolean digits=true;
                for(int i=0;i<code.length();i++){ final char c=code.charAt(i); if(c<'0' || c>'9'){ digits=false; break; } }
                if(digits){
                  // migrateCode runs before code_hash is inspected, so the check below sees
                  // whatever storage it leaves.
                  SealCode.migrateCode(activity);
                  // A new code is written only when no code_hash exists yet or current verifies
                  // against the stored code; a wrong current leaves ok false.
                  if(!(activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).contains("code_hash") && !SealCode.verifyCode(activity,current))){
                    final SharedPreferences.Editor ed=activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).edit();
                    SealCode.writeCode(ed,code);
                    // Marks the freshly set code as not carried.
                    ed.putBoolean("code_carried",false);
                    // commit writes synchronously and its success flag becomes the answer, so the
                    // caller learns whether the code was actually saved.
                    ok=ed.commit();
                  }
                }
              }
              result.success(ok);
              break;
            }
            // The step is clamped with bounds 0 and 7 before saving; onboarded is only set to true
            // here, never cleared, and the call answers null.
            case "saveOnboarding": { final Number st=call.argument("step"); final int s=(st!=null?st.intValue():0); final boolean done=Objects.equal(call.argument("done"),Boolean.TRUE); final SharedPreferences.Editor edOb = activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).edit().putInt("onboarding_step", ClampUtil.clamp(s,0,7)); if(done) edOb.putBoolean("onboarded", true); edOb.apply(); result.success(null); break; }
            // Take-once: the pending block is cleared after reading, so repeated calls answer null
            // until Events.pendingBlock is set again.
            case "takePendingBlock": { final Map<String,Object> pb=Events.pendingBlock; Events.pendingBlock=null; result.success(pb); break; }
            // Answers done, step (clamped like saveOnboarding), hasCode and carried as one map,
            // running migrateCode before the code-related reads.
            case "onboardingState": {
              final KeyValue done=new KeyValue("done", activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).getBoolean("onboarded", false));
              final KeyValue step=new KeyValue("step", ClampUtil.clamp(activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).getInt("onboarding_step", 0),0,7));
              SealCode.migrateCode(activity);
              final KeyValue hasCode=new KeyValue("hasCode", activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).contains("code_hash"));
              SealCode.migrateCode(activity);
              final KeyValue carried=new KeyValue("carried", activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).getBoolean("code_carried",false));
              Map<String,Object> st=MapBuilder.mapOf(done,step,hasCode,carried);
              result.success(st);
              break;
            }
            // With no PowerManager the app is reported as unrestricted.
            case "isBatteryUnrestricted": { final PowerManager pmv = activity.getSystemService(Context.POWER_SERVICE) instanceof PowerManager pmx ? pmx : null; result.success(pmv == null || pmv.isIgnoringBatteryOptimizations(activity.getPackageName())); break; }
            case "installedApps": {
              // Lists launcher activities, drops this app's own entries, maps each to package and
              // label, keeps the first entry per package and sorts with ComparatorFactory(2).
              final List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER), 0);
              final List<ResolveInfo> others = new ArrayList<>();
              for (ResolveInfo x : apps) { if (!Objects.equal(x.activityInfo.packageName, activity.getPackageName())) others.add(x); }
              final List<Map<String,Object>> out = new ArrayList<>(IterableSizes.sizeOrDefault(others));
              for (ResolveInfo x : others) { out.add(MapBuilder.mapOf(new KeyValue("package", x.activityInfo.packageName),new KeyValue("label", x.loadLabel(activity.getPackageManager()).toString()))); }
              // A package with several launcher activities appears once, with the label of its
              // first activity in query order.
              final Set<String> seen = new HashSet<>(); final List<Map<String,Object>> dedup = new ArrayList<Map<String,Object>>(); for (Map<String,Object> t : out) { if (seen.add((String)t.get("package"))) dedup.add(t); }
              result.success(CollectionUtils.sortedWith(dedup, new ComparatorFactory(2)));
              break;
            }
            // A missing packages list saves an empty set, after which sealedPackages answers an
            // empty list rather than null.
            case "setSealedPackages": { final List<String> pkgs=call.argument("packages"); final Set<String> set = CollectionUtils.toSet(pkgs==null ? EmptyListConstants.EMPTY : pkgs); activity.getSharedPreferences("onus_seal",MainActivity.MODE_PRIVATE).edit().putStringSet("sealed_packages", set).apply(); result.success(null); break; }
            // ok is true only when the package is non-empty, has a launch intent and startActivity
            // does not throw.
            case "launchApp": { final String pkg=call.argument("package"); boolean ok=false; if(pkg != null && pkg.length()!=0){ final Intent li = activity.getPackageManager().getLaunchIntentForPackage(pkg); if(li != null) try { activity.startActivity(li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); ok=true; } catch(ActivityNotFoundException | SecurityException ig) { ok=false; } } result.success(ok); break; }
            case "setupState": {
              boolean acc = activity.isServiceEnabled();
              final PowerManager pm = activity.getSystemService(Context.POWER_SERVICE) instanceof PowerManager pmv ? pmv : null;
              boolean batt = pm == null || pm.isIgnoringBatteryOptimizations(activity.getPackageName());
              boolean sideload = false;
              // From TIRAMISU the install source reports whether the app came from a local or
              // downloaded file; older versions and any failure report false.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { try { final int src = activity.getPackageManager().getInstallSourceInfo(activity.getPackageName()).getPackageSource(); sideload = src == android.content.pm.PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE || src == android.content.pm.PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE; } catch (Exception ig) { sideload = false; } }
              final boolean triedSwitch = activity.getSharedPreferences("onus_setup",MainActivity.MODE_PRIVATE).getBoolean("tried_switch", false);
              final boolean openedUnlock = activity.getSharedPreferences("onus_setup",MainActivity.MODE_PRIVATE).getBoolean("opened_unlock",false);
              // label of the settings screen that allows restricted settings, if the device has one
              String allowLabel;
              try {
                // Looks the string up by name in the system Settings package; a device lacking
                // that resource, or lacking the package, leaves allowLabel null.
                final Resources res = activity.getPackageManager().getResourcesForApplication("com.android.settings");
                final int id = res.getIdentifier("app_restricted_settings_lockscreen_title", "string", "com.android.settings");
                if (id != 0) {
                  allowLabel = CharSequences.trim(res.getString(id)).toString();
                  // A label that is blank after trimming is also reported as null.
                  if (allowLabel.length() <= 0) allowLabel = null;
                } else {
                  allowLabel = null;
                }
              } catch (Exception ig) {
                allowLabel = null;
              }
              // Each answer key maps to one check above; tried and openedUnlock reflect only the
              // flags saved by openOnusSwitch and openUnlock.
              result.success(MapBuilder.mapOf(new KeyValue("accessibility", acc),new KeyValue("battery", batt),new KeyValue("fromFile", sideload),new KeyValue("tried", triedSwitch),new KeyValue("openedUnlock", openedUnlock),new KeyValue("allowLabel", allowLabel)));
              break;
            }
            // Writes bytes to a temp file, exposes it under the package's ".share" FileProvider
            // authority and sends it through a chooser; the ClipData copy of the URI lets the read
            // grant reach the chosen app. Type defaults to application/json, and missing or empty
            // bytes answer false.
            case "shareFile": { final byte[] bytes=call.argument("bytes"); final String name=call.argument("name"); final String mime=call.argument("type"); boolean ok=false; if(bytes != null && bytes.length!=0){ try { final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".share", TempFiles.writeTempFile(activity, bytes, name)); final Intent send = new Intent(Intent.ACTION_SEND); send.setType(mime==null ? "application/json" : mime); send.putExtra(Intent.EXTRA_STREAM, uri); send.setClipData(ClipData.newRawUri(null, uri)); send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(Intent.createChooser(send, null)); ok=true; } catch (ActivityNotFoundException | IllegalArgumentException t) { ok=false; } } result.success(ok); break; }
            // Missing or empty png answers false; a missing share target or a rejected argument
            // also answers false instead of failing the call.
            case "shareImage": { final byte[] png=call.argument("png"); final String text=call.argument("text"); boolean ok=false; if(png != null && png.length!=0){ try { final Uri uri = ImageShareIntents.writeImage(activity, png); activity.startActivity(ImageShareIntents.shareIntent(activity, uri, text)); ok=true; } catch (ActivityNotFoundException | IllegalArgumentException t) { ok=false; } } result.success(ok); break; }
            case "isAccessibilityEnabled": result.success(activity.isServiceEnabled()); break;
            case "checkCode": result.success(SealCode.verifyCode(activity,call.argument("code"))); break;
            // Answers null whether or not a settings screen opened.
            case "openAccessibilitySettings": activity.tryStartActivity(AccessibilityIntents.settingsIntent(activity),AccessibilityIntents.serviceIntent(activity)); result.success(null); break;
            // Any other method name in this mode is reported as not implemented.
            default: result.notImplemented();
}
        }
    }
}
