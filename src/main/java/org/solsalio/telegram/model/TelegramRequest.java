package org.solsalio.telegram.model;

/**
 * Field names are the Telegram Bot API Update keys in snake_case and must keep that spelling. An
 * update normally carries only one of the message kinds or callback_query.
 */
public class TelegramRequest {
   public long update_id;
   public Message message;
   public CallbackQuery callback_query;
   public Message edited_message;
   public Message channel_post;
   public Message edited_channel_post;

   /**
    * This is the Telegram payload and is separate from org.solsalio.telegram.model.Message, the
    * outgoing alert.
    */
   public static class Message {
      public long message_id;
      public User from;
      public Chat chat;
      /**
       * Unix time in seconds, as the Bot API sends it.
       */
      public long date;
      public String text;
      public Contact contact;
      public Location location;
      public Document document;
      /**
       * The same photo is given in several sizes.
       */
      public PhotoSize[] photo;
      public Audio audio;
      public Video video;
      public Voice voice;
      public Sticker sticker;
      public VideoNote video_note;
      public Entities[] entities;
      public ReplyMarkup reply_markup;
   }
   /**
    * data holds the callback_data of the inline button that was pressed.
    */
   public static class CallbackQuery {
      public String id;
      public User from;
      public Message message;
      public String inline_message_id;
      public String chat_instance;
      public String data;
      public String game_short_name;
   }
   public static class User {
      public long id;
      public boolean is_bot;
      public String first_name;
      public String last_name;
      public String username;
      public String language_code;
   }

   public static class Chat {
      public long id;
      public String type;
      public String title;
      public String username;
      public String first_name;
      public String last_name;
      public ChatPhoto photo;
   }

   public static class ChatPhoto {
      public String small_file_id;
      public String big_file_id;
   }

   public static class Contact {
      public String phone_number;
      public String first_name;
      public String last_name;
      public long user_id;
      public String vcard;
   }

   public static class Location {
      public float longitude;
      public float latitude;
      public float horizontal_accuracy;
      public long live_period;
      public long heading;
      public long proximity_alert_radius;
   }

   public static class Document {
      public String file_id;
      public String file_unique_id;
      public PhotoSize thumb;
      public String file_name;
      public String mime_type;
      public long file_size;
   }

   public static class PhotoSize {
      public String file_id;
      public String file_unique_id;
      public int width;
      public int height;
      public long file_size;
   }

   public static class Audio {
      public String file_id;
      public String file_unique_id;
      public int duration;
      public String performer;
      public String title;
      public String mime_type;
      public long file_size;
      public PhotoSize thumb;
   }

   public static class Video {
      public String file_id;
      public String file_unique_id;
      public int width;
      public int height;
      public int duration;
      public String mime_type;
      public long file_size;
      public PhotoSize thumb;
   }

   public static class Voice {
      public String file_id;
      public String file_unique_id;
      public int duration;
      public String mime_type;
      public long file_size;
   }

   public static class Sticker {
      public String file_id;
      public String file_unique_id;
      public int width;
      public int height;
      public boolean is_animated;
      public boolean is_video;
      public PhotoSize thumb;
      public String emoji;
      public String set_name;
      public long file_size;
   }

   public static class VideoNote {
      public String file_id;
      public String file_unique_id;
      public int length;
      public int duration;
      public PhotoSize thumb;
      public long file_size;
   }

   public static class Entities {
      public String type;
      /**
       * offset and length count UTF-16 code units, which matches Java String indexing.
       */
      public int offset;
      public int length;
      public String url;
      public User user;
   }

   public static class ReplyMarkup {
      public InlineKeyboardButton[][] inline_keyboard; // Array of button rows, each represented by an Array of InlineKeyboardButton objects.
      public KeyboardButton[][] keyboard; // Array of button rows, each represented by an Array of KeyboardButton objects.
      public boolean resize_keyboard;
      public boolean one_time_keyboard;
      public String input_field_placeholder;
      public boolean selective;
   }

   public static class InlineKeyboardButton {
      public String text;  // Label text on the button
      public String url; // Url to be opened when the button is pressed.
      public String callback_data; // Data to be sent in a callback query to the bot when button is pressed
      public String switch_inline_query;
      public String switch_inline_query_current_chat;
      public LoginUrl login_url; // An HTTP URL used to automatically authorize the user.
      public WebAppInfo web_app;
   }

   public static class KeyboardButton {
      public String text; // Text of the button
      public boolean request_contact; // If True, the user's phone number will be sent as a contact when the button is pressed
      public boolean request_location; // If True, the user's current location will be sent when the button is pressed
      public KeyboardButtonPollType request_poll; // If specified, the user will be asked to create a poll and send it to the bot when the button is pressed
   }

   public static class KeyboardButtonPollType {
      public String type; // If quiz is passed, the user will be allowed to create only polls in the quiz mode. If regular is passed, only regular polls will be allowed. Otherwise, the user will be allowed to create a poll of any type.
   }

   public static class LoginUrl {
      public String url;
      public String forward_text; // Button text used in forwarded messages
      public String bot_username; // Username of the bot used for user authorization
      public boolean request_write_access; // Whether to request permission for the bot to send messages to the user
   }

   public static class WebAppInfo {
      public String url;
   }

}
