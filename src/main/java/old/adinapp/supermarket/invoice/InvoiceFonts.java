/*
 * Defines a fixed set of font options, each loaded from a TTF asset, and keeps two separate
 * choices in `OptionStore`: the main invoice font and the mini invoice font. Each choice is saved
 * by `fileName`. It is read back by searching `getAllFonts` for the stored name and falling back
 * to a fixed option when no entry matches.
 */
package old.adinapp.supermarket.invoice;

import android.graphics.Typeface;

import java.util.ArrayList;

import app.main.BaseActivity;
import app.main.OptionStore;

public class InvoiceFonts
{
    /**
     * `fileName` is both the asset name under `fonts/` and the value saved in `OptionStore`;
     * `displayName` is the label shown to the user.
     */
    static class FontOption
    {
        String fileName = "", displayName = "";
        Typeface typeface;

        FontOption(String fileName, String displayName)
        {
            this.fileName = fileName;
            // Each typeface is created once, when the static fields initialise, and this needs
            // BaseActivity.currentActivity to be set before the class is first used.
            typeface = Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "fonts/" + fileName + ".ttf");
            this.displayName = displayName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public String getFileName()
        {
            return fileName;
        }

        public Typeface getTypeface()
        {
            return typeface;
        }
    }

    /**
     * Builds a new list on each call in a fixed order that differs from the field declaration
     * order; the list is new, but the `FontOption` objects in it are the shared static instances.
     */
    public static ArrayList<FontOption> getAllFonts()
    {
        ArrayList<FontOption> fonts = new ArrayList<>();
        fonts.add(iranLatinNumFont);
        fonts.add(iranMediumFont);
        fonts.add(titrFont);
        fonts.add(nazaninFont);
        fonts.add(yekanFont);
        fonts.add(diplomatFont);
        fonts.add(mitraFont);
        fonts.add(zarFont);
        fonts.add(avinyFont);
        return fonts;

    }

    /**
     * These fields are created in textual order when the class initialises, which is the first
     * time any static member is used.
     */
    static FontOption nazaninFont = new FontOption("nazanin", "نازنین");
    static FontOption zarFont = new FontOption("zar", "زر");
    static FontOption mitraFont = new FontOption("mitra", "میترا");
    static FontOption yekanFont = new FontOption("yekan", "یکان");
    static FontOption diplomatFont = new FontOption("diplomat", "دیپلمات");
    static FontOption iranLatinNumFont = new FontOption("iran_l_EnNum", "ایران سانس");
    static FontOption iranMediumFont = new FontOption("iran_m_en", "ایران سانس ضخیم");
    static FontOption titrFont = new FontOption("titr", "تیتر");
    static FontOption avinyFont = new FontOption("aviny", "آوینی");

    /**
     * An empty stored value becomes `iranMediumFont`, while a non-empty value that matches no
     * option returns `mitraFont` instead. For example, "titr" returns `titrFont`, and an unknown
     * name such as "x" returns `mitraFont`.
     */
    public static FontOption getLastSelectedFont()
    {
        String font = OptionStore.readString("last_selected_font", iranMediumFont.getFileName());
        if (font.length() == 0)
            font = iranMediumFont.getFileName();
        for (FontOption option : InvoiceFonts.getAllFonts())
        {
            if (option.fileName.equals(font))
            {
                return option;
            }
        }
        return mitraFont;
    }

    /**
     * Unlike `getLastSelectedFont`, both the empty case and the no-match case return
     * `iranLatinNumFont`.
     */
    public static FontOption getMiniInvoiceFont()
    {
        String font = OptionStore.readString("mini_invoice_last_font", iranLatinNumFont.getFileName());
        if (font.length() == 0)
            font = iranLatinNumFont.getFileName();
        for (FontOption option : InvoiceFonts.getAllFonts())
        {
            if (option.fileName.equals(font))
            {
                return option;
            }
        }
        return iranLatinNumFont;
    }

    /**
     * Only `fileName` is stored, so a saved value stays valid only while an option with that exact
     * file name stays in `getAllFonts`.
     */
    public static void saveLastSelectedFont(FontOption font)
    {
        OptionStore.writeString("last_selected_font", font.fileName);
    }

    public static void saveMiniInvoiceFont(FontOption font)
    {
        OptionStore.writeString("mini_invoice_last_font", font.fileName);
    }
}
