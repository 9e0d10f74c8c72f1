/*
 * Turns tracking events into ApiRequest objects against one base URL. A lone event becomes a
 * request whose URL is baseUrl followed by the event's string form. Several events are packed into
 * JSON bodies holding up to 20 payloads each. createRequests chooses between the two paths and
 * drops any event or batch that yields no request.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBatcher {
   public static final String logTag = LogTags.of(RequestBatcher.class);
   public final String baseUrl;

   public RequestBatcher(String baseUrl) {
      this.baseUrl = baseUrl;
   }

   public final ApiRequest createRequest(TrackingEvent event) {
      // An empty payload yields null. String concatenation appends event.toString() to the base
      // URL.
      return event.getPayload().isEmpty() ? null : new ApiRequest(this.baseUrl + event);
   }

   public final ApiRequest createBatchRequest(List<TrackingEvent> events) {
      if (events.isEmpty()) {
         return null;
      } else {
         try {
            // Builds a body of the form {"requests": [payload, ...]} and passes events.size() as
            // the request count. On JSONException it logs the events and returns null.
            JSONObject body = new JSONObject();
            JSONArray requests = new JSONArray();
            Iterator<TrackingEvent> iterator = events.iterator();

            while(iterator.hasNext()) {
               TrackingEvent event = iterator.next();
               requests.put(event.getPayload());
            }

            body.put("requests", requests);
            return new ApiRequest(this.baseUrl, body, events.size());
         } catch (JSONException e) {
            Logger.tag(logTag).log(e, "Cannot create json object:\n%s", TextUtils.join(", ", events));
            return null;
         }
      }
   }

   // Events are grouped into batches of at most 20
   public List<ApiRequest> createRequests(List<TrackingEvent> events) {
      if (events.isEmpty()) {
         return Collections.emptyList();
      } else if (events.size() == 1) {
         ApiRequest request = this.createRequest(events.get(0));
         return request == null ? Collections.emptyList() : Collections.singletonList(request);
      } else {
         // For example, 45 events give ceil(2.25) = 3 chunks covering indices 0–19, 20–39 and
         // 40–44.
         int batchCount = (int)Math.ceil((double)events.size() * 1.0D / 20.0D);
         List<ApiRequest> result = new ArrayList<>(batchCount);

         for(int start = 0; start < events.size(); start += 20) {
            List<TrackingEvent> batch = events.subList(start, Math.min(start + 20, events.size()));
            ApiRequest request;
            // A trailing chunk of one event, such as the 41st of 41, goes through createRequest
            // instead of being batched.
            if (batch.size() == 1) {
               request = this.createRequest(batch.get(0));
            } else {
               request = this.createBatchRequest(batch);
            }

            if (request != null) {
               result.add(request);
            }
         }

         return result;
      }
   }
}
