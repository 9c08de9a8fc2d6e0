/*
 * Groups string keys for the messaging channels and id, support number, website and email as
 * public static fields.
 */
package beltenor;

class SocialKeys {
    public static String telegramChannel = "telegram_channel";
    public static String telegramChannelAfghanistan = "telegram_channel_afghanistan";
    public static String telegramId = "telegram_id";
    public static String whatsappNumber = "whatsapp_number_support";

    public static String website = "website";
    public static String email = "email";
}
