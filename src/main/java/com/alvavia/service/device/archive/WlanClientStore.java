/*
 * Tracks which wireless clients are associated with which access point, in two concurrent maps
 * kept in step: access point to its client set, and client to its current access point. Sets are
 * filled one client at a time by addClient or replaced per access point by setClients.
 * updateApMapping removes a client from its previous access point's set when it shows up
 * elsewhere. load and save persist only the access-point map, as a JSON object of arrays in a file
 * inside the given directory, and load rebuilds the reverse map.
 */
package com.alvavia.service.device.archive;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

import unnamed.MessageStrings;

public class WlanClientStore {

   private static final Logger LOG = LoggerFactory.getLogger(WlanClientStore.class);

   private Map<String, Set<String>> clientsByAp = new ConcurrentHashMap<String, Set<String>>();
   private Map<String, String> apByClient = new ConcurrentHashMap<String, String>();

   private File storageFile;

   /**
    * put returns the previous access point; the client is removed from that set only when it
    * actually moved, so re-adding it to the same access point keeps it.
    */
   private void updateApMapping(String client, String toAp) {
      String fromAp = apByClient.put(client, toAp);
      if (fromAp != null && !toAp.equals(fromAp)) {
         Set<String> clients = clientsByAp.get(fromAp);
         if (clients != null) {
            clients.remove(client);
         }
      }
   }

   public void addClient(String mac, String ap) {
      // A client without an access point is ignored and recorded in neither map.
      if (ap == null) {
         return;
      }

      Set<String> clients = clientsByAp.get(ap);
      if (clients == null) {
         clients = new HashSet<String>();
         this.clientsByAp.put(ap, clients);
      }
      clients.add(mac);

      updateApMapping(mac, ap);
   }

   public WlanClientStore(File file) {
      // Existing data is loaded at once, so the maps start filled when the file exists and empty
      // otherwise.
      storageFile = new File(file, MessageStrings.get(""));
      if (storageFile.exists()) {
         load();
      }
   }

   public void load() {
      try {
         byte[] bytes = FileCopyUtils.copyToByteArray(storageFile);
         // Each key is an access point whose array lists client MACs; the loaded set replaces any
         // set already held under that key.
         JSONObject object = new JSONObject(new String(bytes, ""));
         for (Iterator<?> i = object.keys(); i.hasNext();) {
            String mac = i.next().toString();
            JSONArray clients = object.getJSONArray(mac);
            Set<String> set = new HashSet<String>(clients.length());

            for (int j = 0; j < clients.length(); j++) {
               set.add(clients.getString(j));
               updateApMapping(clients.getString(j), mac);
            }
            clientsByAp.put(mac, set);
         }
      } catch (Exception ex) {
         // Read or parse errors are logged and swallowed, so the store keeps whatever entries were
         // loaded before the failure.
         LOG.error(MessageStrings.get(""),
                 ex);
      }
   }

   /**
    * Returns the live map, so callers see later changes and their edits change the store.
    */
   public Map<String, Set<String>> getClientsByAp() {
      return clientsByAp;
   }

   public void save() {
      try {
         JSONObject object = new JSONObject();
         for (Map.Entry<String, Set<String>> i : clientsByAp.entrySet()) {
            object.put(i.getKey(), i.getValue());
         }
         FileCopyUtils.copy(object.toString(3).getBytes(""), storageFile);
      } catch (Exception ex) {
         LOG.error(MessageStrings.get(""),
                 ex);
      }
   }

   /**
    * Replaces the whole client set for one access point; a null list leaves that access point with
    * an empty set.
    */
   public void setClients(String mac, List<WlanClientInfo> list) {
      Set<String> set = new HashSet<String>();
      if (list != null) {
         for (WlanClientInfo client : list) {
            set.add(client.mac);
            updateApMapping(client.mac, mac);
         }
      }
      clientsByAp.put(mac, set);
   }

   /**
    * Moves the client set to the new key and points each of its clients at the new access point;
    * nothing happens if the old access point is unknown.
    */
   public void renameHwaddr(String oldAp, String newAp) {
      Set<String> clients = clientsByAp.remove(oldAp);
      if (clients != null) {
         clientsByAp.put(newAp, clients);
         for (String client : clients) {
            apByClient.put(client, newAp);
         }
      }
   }

   public static class WlanClientInfo {
      protected String hostname;
      public String mac;
   }
}
