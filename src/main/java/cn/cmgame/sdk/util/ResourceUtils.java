/*
 * Looks up Android resource ids and values by name within the package recorded by init. Every
 * lookup calls Resources.getIdentifier with a type string matching the ResourceType constants. The
 * static resources and packageName fields are shared by all callers. init must run first; until
 * then, or after destroy, id lookups return 0 and text lookups return a marker string.
 */
package cn.cmgame.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourceUtils {
   /**
    * Both fields are set together by init and cleared together by destroy. A null resources is the
    * uninitialised state that every method checks.
    */
   private static Resources resources;
   private static String packageName;

   public static int getMenuId(String name) {
      // getIdentifier returns 0 when no resource of that name and type exists, so 0 means not
      // found whether or not init has run.
      return resources == null?0:resources.getIdentifier(name, "menu", packageName);
   }

   public static int getAnimId(String name) {
      return resources == null?0:resources.getIdentifier(name, "anim", packageName);
   }

   public static int getColorId(String name) {
      return resources == null?0:resources.getIdentifier(name, "color", packageName);
   }

   public static int getDrawableId(String name) {
      return resources == null?0:resources.getIdentifier(name, "drawable", packageName);
   }

   public static int getDimenId(String name) {
      return resources == null?0:resources.getIdentifier(name, "dimen", packageName);
   }

   public static int getLayoutId(String name) {
      return resources == null?0:resources.getIdentifier(name, "layout", packageName);
   }

   static int getPluralsId(String name) {
      return resources == null?0:resources.getIdentifier(name, "plurals", packageName);
   }

   public static int getViewId(String name) {
      return resources == null?0:resources.getIdentifier(name, "id", packageName);
   }

   public static int getStringId(String name) {
      return resources == null?0:resources.getIdentifier(name, "string", packageName);
   }

   /**
    * Unlike getString, a missing name here gives an empty string. The uninitialised case still
    * gives the marker, so name "title" becomes "!!title!!".
    */
   public static String getStringByName(String resName) {
      if(resources == null) {
         return "!!" + resName + "!!";
      } else {
         int resId = getStringId(resName);
         if(resId == 0) {
            return "";
         } else {
            return resources.getString(resId);
         }
      }
   }

   public static int getArrayId(String name) {
      return resources == null?0:resources.getIdentifier(name, "array", packageName);
   }

   public static int getStyleId(String name) {
      return resources == null?0:resources.getIdentifier(name, "style", packageName);
   }

   public static int getXmlId(String name) {
      return resources == null?0:resources.getIdentifier(name, "xml", packageName);
   }

   /**
    * Returns null both before init and when no drawable of that name exists.
    */
   public static Drawable getDrawable(String drawableId) {
      if(resources == null) {
         return null;
      } else {
         int id = getDrawableId(drawableId);
         if(id == 0) {
            return null;
         } else {
            return resources.getDrawable(id);
         }
      }
   }

   /**
    * Both failure paths give the marker, so key "ok" becomes "!!ok!!" whether the class is
    * uninitialised or the string is missing.
    */
   public static String getString(String key) {
      if(resources == null) {
         return "!!" + key + "!!";
      } else {
         int id = getStringId(key);
         if(id == 0) {
            return "!!" + key + "!!";
         } else {
            return resources.getString(id);
         }
      }
   }

   /**
    * Picks the plural form for quantity from a plurals resource and formats it with formatArgs.
    * Failures give the same marker as getString.
    */
   public static String getQuantityString(String key, int quantity, Object[] formatArgs) {
      if(resources == null) {
         return "!!" + key + "!!";
      } else {
         int id = getPluralsId(key);
         if(id == 0) {
            return "!!" + key + "!!";
         } else {
            return resources.getQuantityString(id, quantity, formatArgs);
         }
      }
   }

   /**
    * This method is package-private. After it runs, every method falls back as if init had never
    * run.
    */
   static void destroy() {
      resources = null;
      packageName = null;
   }

   /**
    * Stores the context's Resources and package name. Calling it again replaces both, so lookups
    * follow the most recent context.
    */
   public static void init(Context context) {
      resources = context.getResources();
      packageName = context.getPackageName();
   }

   /**
    * Mirrors the type strings that the lookup methods above pass to getIdentifier.
    */
   public static final class ResourceType {
      public static final String TYPE_MENU = "menu";
      public static final String TYPE_ANIM = "anim";
      public static final String TYPE_COLOR = "color";
      public static final String TYPE_DRAWABLE = "drawable";
      public static final String TYPE_DIMEN = "dimen";
      public static final String TYPE_LAYOUT = "layout";
      public static final String TYPE_PLURALS = "plurals";
      public static final String ID = "id";
      public static final String STRING = "string";
      public static final String TYPE_ARRAY = "array";
      public static final String TYPE_STYLE = "style";
      public static final String XML = "xml";
      public static final String TYPE_RAW = "raw";
   }
}
