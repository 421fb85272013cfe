/*
 * Holds a numeric status and a text message, and builds a NodeType descriptor named "response".
 * The descriptor can create empty StatusResponse instances and read or write both fields through
 * accessors keyed "status" and "message". Each buildDescriptor call returns a fresh descriptor
 * with its own accessor objects.
 */
package cn.cmgame.sdk.response;

import cn.cmgame.sdk.accessor.IntAccessor;
import cn.cmgame.sdk.accessor.StringAccessor;
import cn.cmgame.sdk.record.BaseRecord;
import cn.cmgame.sdk.record.NodeType;

public class StatusResponse extends BaseRecord {
   private int status;
   private String message;

   public int getStatus() {
      return this.status;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   public String getMessage() {
      return this.message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public static NodeType buildDescriptor() {
      // The anonymous subclass supplies the factory, so the descriptor always produces a new
      // StatusResponse with status 0 and a null message.
      NodeType nt = new NodeType(StatusResponse.class, "response") {
         @Override
         public BaseRecord createInstance() {
            return new StatusResponse();
         }
      };
      // Both accessors cast the passed record to StatusResponse and touch the field directly, so
      // passing any other BaseRecord subtype throws ClassCastException.
      IntAccessor statusAccessor = new IntAccessor() {
         @Override
         public void setInt(BaseRecord inst, int val) {
            ((StatusResponse)inst).status = val;
         }

         @Override
         public int getInt(BaseRecord inst) {
            return ((StatusResponse)inst).status;
         }
      };
      nt.getBinders().put("status", statusAccessor);
      StringAccessor messageAccessor = new StringAccessor() {
         @Override
         public void setString(BaseRecord inst, String val) {
            ((StatusResponse)inst).message = val;
         }

         @Override
         public String getString(BaseRecord inst) {
            return ((StatusResponse)inst).message;
         }
      };
      nt.getBinders().put("message", messageAccessor);
      return nt;
   }
}
