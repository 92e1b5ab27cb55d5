package pl.com.solrolia.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.com.solrolia.StaticFunctions;

/**
 * Klasa do wygodniejszego wczytywania ustawień
 */
public class PreferencesLoader {

    /**
     * Until load() runs, the getters return these field defaults. load() overwrites every field
     * except focus, bitrate, codecs, frame rate and resolution, which it sets only in advanced
     * mode.
     */
    private Context context = null;
    private SharedPreferences settings = null;
    private String emergencyNumber = null;
    private boolean batteryWarning = false,  runBackgroundDiode = true;
    private int reverseCamera = 0;
    private float brightness = 0.5f;
    private String focus = "off";
    private boolean startStopNotification = true, nightModeEnabled = false, runRecordingAfterAppStarted = false;
    private boolean sound = true;
    private int videoCodec = 0, audioCodec = 0;
    private int  bitrate = 3, frameRate = 30, maxDuration = 0;
    private String path = "";
    private int bufferCount = 1, autoPhotosInterval = 0;
    private String fileNameFormat = null;
    private int resolutionWidth = 640, resolutionHeight = 480;
    private int spaceWarning = 0;
    private int speedFormat = 0;
    private String dateFormat = null;
    private float proDistance = 0;
    private int proPhotos = 0, proVideos = 0;
    private int deleteOldDays = 0, deleteSpace = 0;
    private boolean deleteWhenOld = false, deleteWhenSpace = false;
    private boolean showDeleteNotification = false;
    private boolean darkModeEnabled = false;
    private boolean createSubtitles = false;
    
    /**
     * The constructor reads nothing. set(), changeSpeedPreference() and changeSoundPreference()
     * need load() to have run first, because settings is assigned only there.
     */
    public PreferencesLoader(Context context){
        this.context = context;
    }

    /**
     * Wczytywanie ustawień
     */
    public void load(){
        // Numeric options are stored as strings, so each one is parsed. A non-numeric stored value
        // makes load() throw NumberFormatException, and every field after it keeps its old value.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        runBackgroundDiode = settings.getBoolean("background_diode_preference", true);
        sound = settings.getBoolean("sound_preference", true);
        // The value is in minutes. The recorder multiplies it by 60000, so the default of 30 gives
        // 1,800,000 ms, and 0 turns off MediaRecorder's duration limit.
        maxDuration = Integer.parseInt(settings.getString("duration_preference", "30"));
        // The default is null so that a missing key can be detected below. A stored empty string
        // is not replaced.
        path = settings.getString("path_preference", null);
        // A value of 0 is read by RoadMediaRecorder as no file limit: it uses one slot and never
        // deletes old files.
        bufferCount = Integer.parseInt(settings.getString("record_files_preference", "2"));
        fileNameFormat = settings.getString("file_name_format_preference", "HH-mm");
        // The value is in seconds, and 0 disables automatic photos. For example, 5 becomes a 5000
        // ms timer period.
        autoPhotosInterval = Integer.parseInt(settings.getString("auto_taking_photos_preference", "0"));
        batteryWarning = settings.getBoolean("empty_battery_preference", true);
        reverseCamera = Integer.parseInt(settings.getString("cam_orientation_preference", "0"));
        // Float.parseFloat accepts a trailing f suffix, so the default "0.8f" parses to 0.8.
        brightness = Float.parseFloat(settings.getString("brightness_preference_2", "0.8f"));
        emergencyNumber = settings.getString("emergency_number_preference", "112");
        startStopNotification = settings.getBoolean("start_stop_notification_preference", true);
        nightModeEnabled = settings.getBoolean("night_mode_in_background_preference", false);
        runRecordingAfterAppStarted = settings.getBoolean("run_recording_after_start", false);
        spaceWarning = Integer.parseInt(settings.getString("empty_disc_preference", "50"));
        speedFormat = Integer.parseInt(settings.getString("speed_preference", "0"));
        // This pattern is used for SimpleDateFormat.
        dateFormat = settings.getString("date_format_preference", "yyyy-MM-dd");
        proDistance = Float.parseFloat(settings.getString("pro_distance", "0"));
        proPhotos = Integer.parseInt(settings.getString("pro_photos", "0"));
        proVideos = Integer.parseInt(settings.getString("pro_videos", "0"));
        deleteOldDays = Integer.parseInt(settings.getString("days_offset_preference", "7"));
        deleteSpace = Integer.parseInt(settings.getString("space_offset_preference", "100"));
        deleteWhenOld = settings.getBoolean("deleting_old_preference", false);
        deleteWhenSpace = settings.getBoolean("deleting_space_preference", false);
        showDeleteNotification = settings.getBoolean("auto_deleting_preference", false);
        darkModeEnabled = settings.getBoolean("dark_mode_enabled_preference", false);
        createSubtitles = settings.getBoolean("auto_generate_subtitles_preference", false);

        // Only a missing key is replaced by the default folder.
        if(path == null)
            path = StaticFunctions.getDefaultPath();

        // When advanced mode is off, the fields in this block are not touched, so they keep
        // whatever they held before this call.
        if(settings.getBoolean("advanced_preference", false)){
            focus = settings.getString("focus_preference", "off");
            bitrate = Integer.parseInt(settings.getString("bitrate_short_preference", "3000000"));
            bitrate = Integer.parseInt(settings.getString("bitrate_short_preference", String.valueOf(bitrate/1000000)));
            // These integers go straight to MediaRecorder.setVideoEncoder and setAudioEncoder.
            videoCodec = Integer.parseInt(settings.getString("quality_preference","0"));
            audioCodec = Integer.parseInt(settings.getString("audio_quality_preference", "0"));
            String res = settings.getString("resolution_preference", "640x480");
            frameRate = Integer.parseInt(settings.getString("frame_rate_preference", "30"));

            // The format is "WIDTHxHEIGHT", so "1280x720" gives 1280 and 720. A value without an
            // 'x' throws ArrayIndexOutOfBoundsException.
            String[] dimensions = res.split("x");
            resolutionWidth = Integer.parseInt(dimensions[0]);
            resolutionHeight = Integer.parseInt(dimensions[1]);
        }

    }
    /**
     * Numer alarmowy
     * @return Numer alarmowy
     */
    public String getEmergencyNumber(){
        return emergencyNumber;
    }

    /**
     * Czy wyświetlać ostrzeżenie o niskim stanie baterii
     * @return czy wyświetlać ostrzeżenie
     */
    public boolean isBatteryWarning(){
        return batteryWarning;
    }

    /**
     * Orientacja obrazu z kamery
     * @return orientacja
     */
    public int getReverseCamera(){
        return reverseCamera;
    }

    /**
     * Jasność obrazu
     * @return jasność
     */
    public float getBrightness() {
        return brightness;
    }

    /**
     * Pobieranie trybu autofokusu
     * @return typ autofokusu
     */
    public String getFocus(){
        return focus;
    }

    /**
     * Czy pokazywac powiadomienie o rozpoczeciu i zakonczeniu nagrywania
     * @return czy pokazywac powiadomienie
     */
    public boolean isStartStopNotification() {
        return startStopNotification;
    }

    /**
     * Sprawdzenie, czy w pracy w tle jest trybu nocnego
     * @return czy używać trybu nocnego
     */
    public boolean isNightModeEnabled(){
        return nightModeEnabled;
    }
    
    /**
     * Sprawdzenie, czy nagrywać dźwięk
     * @return czy nagrywać dźwięk
     */
    public boolean isSound() {
        return sound;
    }

    /**
     * Uzyskanie wybranego kodeka
     * @return kodek video
     */
    public int getVideoCodec() {
        return videoCodec;
    }

    /**
     * Uzyskanie kodeka audio
     * @return kodek audio
     */
    public int getAudioCodec() {
        return audioCodec;
    }

    /**
     * Pobieranie przepływności
     * @return przepływność
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * Pobieranie fps
     * @return fps
     */
    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Uzyskanie maksymalnej długości pliku
     * @return długość w minutach
     */
    public int getMaxDuration() {
        return maxDuration;
    }

    /**
     * Uzyskanie wybranego folderu
     * @return ścieżka
     */
    public String getPath() {
        return path;
    }

    /**
     * Uzyskanie maksymalnej ilości plików
     * @return ilość plików
     */
    public int getBufferCount() {
        return bufferCount;
    }

    /**
     * Przedział wykonywania zdjęć bez kontaktu z użytkownikiem
     * @return przedzial w sekundach
     */
    public int getAutoPhotosInterval() {
        return autoPhotosInterval;
    }

    /**
     * Format nazwy plików
     * @return format
     */
    public String getFileNameFormat() {
        return fileNameFormat;
    }

    /**
     * Szerokosc nagrania
     * @return szerokosc
     */
    public int getResolutionWidth() {
        return resolutionWidth;
    }

    /**
     * Wysokosc nagrania
     * @return wysokosc
     */
    public int getResolutionHeight() {
        return resolutionHeight;
    }

    /**
     * Czy uruchamiac diode w pracy w tle
     * @return czy uruchamiac diode
     */
    public boolean isRunBackgroundDiode() {
        return runBackgroundDiode;
    }

    /**
     * Czy rozpoczynać nagrywanie po uruchomieniu aplikacji
     * @return czy nagrywać
     */
    public boolean isRunRecordingAfterAppStarted() {
        return runRecordingAfterAppStarted;
    }

    /**
     * Po ile używając wyświetlać ostrzeżenie o niedostępności wolnej przestrzeni
     * @return czy i ile wyświetlać
     */
    public int getSpaceWarning() {
        return spaceWarning;
    }

    /**
     * The value is 0, 1 or 2, and it is cycled by changeSpeedPreference().
     */
    public int getSpeedFormat() {
        return speedFormat;
    }

    /**
     * Uzyskanie formatu daty wstawianej na zdjęcia i filmy
     * @return format daty
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Ile kilometrów przejechano
     * @return dystans
     */
    public Float getProDistance(){
        return proDistance;
    }

    /**
     * Ile wykonano zdjęć
     * @return ilość
     */
    public int getProPhotos() {
        return proPhotos;
    }

    /**
     * Ile zrealizowano filmów
     * @return ilość
     */
    public int getProVideos() {
        return proVideos;
    }

    /**
     * Po ilu dniach usuwać stare pliki
     * @return ilość dni
     */
    public int getDeleteOldDays() {
        return deleteOldDays;
    }

    /**
     * Przy jakiej ilosci wolnego miejsca usuwac stare pliki
     * @return ilosc wolnego miejsca
     */
    public int getDeleteSpace() {
        return deleteSpace;
    }

    /**
     * Usuń przy trybie "po <ilośy dni>"
     * @return czy usunąć
     */
    public boolean deleteWhenOld(){
        return deleteWhenOld;
    }

    /**
     * Usun przy trybie "przy <ilosci wolnego miejsca>"
     * @return czy usunąć
     */
    public boolean deleteWhenSpace(){
        return deleteWhenSpace;
    }

    /**
     * Czy pokazywać notyfikację o usuniętym pliku
     * @return czy pokazywać
     */
    public boolean showDeleteNotification(){
        return showDeleteNotification;
    }

    /**
     * Sprawdzenie, czy tryb ciemny jest wlaczony
     * @return czy włączony
     */
    public boolean isDarkModeEnabled() {
        return darkModeEnabled;
    }

    /**
     * Sprawdzenie, czy tworzyć napisy
     * @return czy tworzyć napisy
     */
    public boolean createSubtitles() {
        return createSubtitles;
    }

    /**
     * Zapisywanie preferencji
     * 
     * @param key klucz
     * @param value wartość
     */
    public void set(String key, String value){
        // apply() updates the in-memory preferences at once and writes them to disk later, so the
        // following load() already sees the new value. Every setting is parsed again.
        settings.edit().putString(key, value).apply();
        load();
    }

    /**
     * Zapisywanie preferencji dla szybkości
     */
    public void changeSpeedPreference(){
        // This cycles 0, 1, 2 and back to 0. Any other value stays unchanged but is still written
        // back. Only this field changes, and there is no reload.
        switch (speedFormat){
            case 0:
                speedFormat = 1;
                break;

            case 1:
                speedFormat = 2;
                break;

            case 2:
                speedFormat = 0;
                break;
        }

        settings.edit().putString("speed_preference", String.valueOf(speedFormat)).apply();
    }

    /**
     * Zapisywanie preferencji dla wyciszenia
     */
    public void changeSoundPreference(){
        // This toggles the field and persists it without reloading the other fields.
        sound = !sound;
        settings.edit().putBoolean("sound_preference", sound).apply();
    }

    /**
     * Zwiększa ilość wykonanych filmów
     */
    public void increaseProVideo() {
        // Each increment is persisted at once and triggers a full reload.
        proVideos++;
        set("pro_videos", String.valueOf(proVideos));
    }

    /**
     * Zwiększa ilość wykonanych zdjęć
     */
    public void increaseProPhotos() {
        proPhotos++;
        set("pro_photos", String.valueOf(proPhotos));
    }

    /**
     * Dodaje przejechaną odległość
     */
    public void addProDistance(float distance) {
        // The distance is in kilometres and is kept as a float string, for example "12.5".
        this.proDistance += distance;
        set("pro_distance", String.valueOf(this.proDistance));
    }
}
