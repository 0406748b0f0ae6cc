/*
 * Central store of shared constants: a libGDX preferences handle and key names, screen size,
 * in-app item ids, request codes, a photo directory, and localized texts for an ad-reward dialog
 * and an app-rating dialog. Interface fields are implicitly public static final, so any class can
 * read them directly.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public interface Const
{
    String TAG = "Prallax wallpaper";
    /**
     * Evaluated when the interface is first initialized, so Gdx.app must already be assigned by a
     * running libGDX application at that moment. Reading prefs or IAB_Items triggers that
     * initialization; compile-time constants such as TAG or HEIGHT are inlined and do not.
     */
    Preferences prefs = Gdx.app.getPreferences("parallax-wallpaper-prefs");
    String tagMFunctions = "mFunctions";
    String CURRENT_WALLPAPER_PREFS = "current-wallpaper-prefs";

    String ContentKeys = "keys.json";

    int HEIGHT = 1280;
    /**
     * Integer arithmetic runs left to right: 1280/16 = 80, then 80*9 = 720, a 9:16 portrait size.
     * A HEIGHT not divisible by 16 is truncated before the multiply, e.g. 1000/16 = 62, times 9 is
     * 558 instead of 562.
     */
    int WIDTH = HEIGHT/16*9;
    int VIBRATE_TIME_BUTTON_CLICKED = 30;

    String PrefsUserUID = "prefs-user-uuid";
    String PrefsUserName = "prefs-user-name";

    //IAB
    String SKU_no_ads = "noads";
    /**
     * Holds one entry, the no-ads SKU defined just above.
     */
    String[] IAB_Items = { SKU_no_ads };

    //Google Play
    String TRADEMARK = "Google Play and the Google Play logo are trademarks of Google Inc.";

    //user photo constants
    String PHOTO_DIRECTORY = "ParallaxWallpaper/.photos";
    String JSON_LIST_PREFERENCE = "json_list_preference";
    String WALLPAPER_CHANGE = "wallpaper_change";
    String PrefsShowUpdate = "prefs_show_update";
    /**
     * These four codes are distinct from each other and from REQUEST_INVITE, so a check against
     * one can never match another.
     */
    int PHOTO_TAKEN = 666;
    int PHOTO_SELECTED = 333;
    int SELECT_PHOTO = 12233;
    int TAKE_PHOTO = 1981;

    int REQUEST_INVITE = 5248;



    //Ad Reward Dialog box

    String AdRewardDialogEnglish = "Watch video to unlock picture.";
    /**
     * Each ad-reward language block has a message and two button labels, the first affirmative and
     * the second negative.
     */
    String AdRewardDialogBtn1English ="Yes";
    String AdRewardDialogBtn2English ="No";

    String AdRewardDialogFrench = "Regarder la vidéo pour déverrouiller l'image.";
    String AdRewardDialogBtn1French ="Oui";
    String AdRewardDialogBtn2French ="Non";

    String AdRewardDialogGerman = "Video ansehen, um das Bild freizuschalten.";
    String AdRewardDialogBtn1German ="Ja";
    String AdRewardDialogBtn2German ="Nein";

    String AdRewardDialogItalian = "Guarda il video per sbloccare l'immagine.";
    String AdRewardDialogBtn1Italian ="sì";
    String AdRewardDialogBtn2Italian ="No";

    String AdRewardDialogSpanish = "Mire el video para desbloquear la imagen.";
    String AdRewardDialogBtn1Spanish ="Sí";
    String AdRewardDialogBtn2Spanish ="No";

    String AdRewardDialogRussian = "Посмотрите видео, чтобы разблокировать изображение.";
    String AdRewardDialogBtn1Russian ="да";
    String AdRewardDialogBtn2Russian ="нет";

    String AdRewardDialogPolish = "Obejrzyj wideo aby odblokować obrazek.";
    String AdRewardDialogBtn1Polish ="Tak";
    String AdRewardDialogBtn2Polish ="Nie";

    //App Rater Dialog box

    //Polish
    String AppRaterDialogPolish = "Podoba Ci się aplikacja?\n Jeśli tak, oceń ją proszę.\n Dziękujemy!";
    /**
     * Each app-rater language block pairs a message with three labels: rate, decline, and stop
     * asking. Embedded newline characters force line breaks in the text.
     */
    String AppRaterDialogButton1Polish ="Oceń";
    String AppRaterDialogButton2Polish ="Nie dziękuję";
    String AppRaterDialogButton3Polish ="Nie pytaj więcej";

    //Portuguese
    String AppRaterDialogPortuguese = "Você gosta da aplicação?\n Se sim, por favor classifique-lo.\n Obrigado!";
    String AppRaterDialogButton1Portuguese ="Avalie-o.";
    String AppRaterDialogButton2Portuguese ="Não, obrigado.";
    String AppRaterDialogButton3Portuguese ="Não pergunte\n novamente.";

    //Russian
    String AppRaterDialogRussian = "Вам нравится приложение?\n Если да, пожалуйста, оцените его.\n Спасибо!";
    String AppRaterDialogButton1Russian ="Оценивать его";
    String AppRaterDialogButton2Russian ="Нет, спасибо";
    String AppRaterDialogButton3Russian ="Не спрашивай\n снова";

    //Ukrainian
    String AppRaterDialogUkrainian = "Вам подобається додаток?\n Якщо так, будь ласка, оцініть це.\n Дякую!";
    String AppRaterDialogButton1Ukrainian ="Оцініть це";
    String AppRaterDialogButton2Ukrainian ="Ні, дякую.";
    String AppRaterDialogButton3Ukrainian ="Не запитуйте\n знову.";

    //English
    String AppRaterDialogEnglish = "Do you enjoy this app? \n If so, please rate it.\n Thanks!";
    String AppRaterDialogButton1English ="Rate";
    String AppRaterDialogButton2English ="No thanks";
    String AppRaterDialogButton3English ="Don't ask again";

    //German
    String AppRaterDialogGerman = "Gefällt dir die Anwendung?\n Wenn ja, bitte bewerte es.\n Vielen Dank!";
    String AppRaterDialogButton1German ="Bewerte es.";
    String AppRaterDialogButton2German ="Nein Danke.";
    String AppRaterDialogButton3German ="Frag nicht noch\n einmal.";

    //Spanish
    String AppRaterDialogSpanish = "¿Te gusta la aplicación?\n Si es así, por favor calificar el producto.\n ¡Gracias!";
    String AppRaterDialogButton1Spanish ="Calificalo.";
    String AppRaterDialogButton2Spanish ="No, gracias.";
    String AppRaterDialogButton3Spanish ="No preguntes\n de nuevo.";

    //French
    String AppRaterDialogFrench = "Aimez-vous l'application?\n Si oui, s'il vous plaît noter qu'il.\n Merci!";
    String AppRaterDialogButton1French ="Notez le.";
    String AppRaterDialogButton2French ="Non merci.";
    String AppRaterDialogButton3French ="Ne plus\n demander.";




}
