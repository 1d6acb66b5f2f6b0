/*
 * Creates ad spot views by spot type and gives each type one shared AdSpotTypeHandler, started on
 * a fixed pool of five threads, one per type constant. A background thread builds the
 * configuration and the notification queue while holding the shared lock. createAdSpot, getConfig
 * and the sendNotification thread enter and leave an empty block on that lock, so they wait until
 * setup ends. Notifications are added from short-lived threads, and the queue is resumed five
 * seconds after setup.
 */
package com.cyvenor.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.cyvenor.common.AppConfig;
import com.cyvenor.common.HttpRequester;
import com.cyvenor.common.Logger;
import com.cyvenor.common.NotificationQueue;
import com.cyvenor.common.PendingNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class AdSpotManager {
   /**
    * Type codes choose the view class in createAdSpot and key the handler map, so each value gets
    * its own handler.
    */
   protected static final int TYPE_DIALOG = 2;
   protected static final int TYPE_RECTANGLE_BANNER = 5;
   protected static final int TYPE_BIG_BANNER = 4;
   protected static final int TYPE_TABLE = 1;
   protected static final int TYPE_BANNER = 3;
   private static final int THREAD_POOL_SIZE = 5;
   private AppConfig config;
   private NotificationQueue notificationHandler;
   private final PackageManager packageManager;
   private final String packageName;
   /**
    * Held by the init thread for the whole setup; the empty synchronized blocks elsewhere use it
    * only to wait for setup to end.
    */
   private Object lock = new Object();

   /**
    * Returns once the init thread holds the lock, not once setup ends; callers that need config or
    * the queue wait through the lock.
    */
   protected AdSpotManager(final Context context) {
      this.packageManager = context.getPackageManager();
      this.packageName = context.getPackageName();
      this.initSeparately(context);
   }

   private void initSeparately(final Context context) {
      final CountDownLatch initLatch = new CountDownLatch(1);
      // The latch opens once the init thread holds the lock, so later callers block on the lock until init is done
      Thread initThread = new Thread() {
         @Override
         public final void run() {
            synchronized(AdSpotManager.this.lock) {
               initLatch.countDown();
               AdSpotManager.this.config = new AppConfig(new HttpRequester(), 1);
               // Runs inside the lock because it reads config, which is assigned just before.
               AdSpotManager.this.startNotifications(context);
            }
         }
      };
      initThread.start();

      try {
         // If interrupted, the wait ends early and only a debug line is logged.
         initLatch.await();
      } catch (InterruptedException e) {
         Logger.debug(com.cyvenor.analytics.AnalyticsManager.class.toString(), "separateInit process failed", e);
      }

   }

   private void startNotifications(Context context) {
      List notificationClasses = new ArrayList();
      notificationClasses.add(Ad.class);
      notificationClasses.add(Impression.class);
      SharedPreferences preferences = context.getSharedPreferences("mADS", 0);
      // The config value is multiplied by 1000 as a long, so a value of 30 gives 30000; the long
      // operand keeps large values from overflowing int.
      this.notificationHandler = new NotificationQueue(notificationClasses, preferences, "notifs.list", this.config.getInt("ads.notif.sleep") * 1000L);
      ScheduledExecutorService resumer = Executors.newSingleThreadScheduledExecutor();
      resumer.schedule(new Runnable() {
         @Override
         public final void run() {
            AdSpotManager.this.notificationHandler.resume();
         }
      }, 5L, TimeUnit.SECONDS);
      // The delayed task still runs; the thread ends after it.
      resumer.shutdown();
   }

   private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
   /**
    * Guarded by its own monitor, separate from the init lock.
    */
   private final SparseArray<AdSpotTypeHandler> handlers = new SparseArray<>();

   protected AdSpotView createAdSpot(Context context, String spotCode, int type, AdSpotListener listener, AdSpotOptions options, boolean ignoreActivityState) {
      // waits for the background initialization to finish
      synchronized(this.lock) {
      }

      AdSpotTypeHandler handler;
      // Lookup and insert happen under one lock, so two callers with the same type share one
      // handler and start it only once.
      synchronized(this.handlers) {
         handler = this.handlers.get(type);
         if(handler == null) {
            handler = new AdSpotTypeHandler(context, type, this.config);
            this.handlers.put(type, handler);
            // The handler's run loop is started here, once, when the handler is created.
            this.executor.execute(handler);
         }
      }

      AdSpotView adSpot = null;
      // A type outside the five constants returns null, though a handler for it is still created
      // and started above.
      switch(type) {
      case TYPE_TABLE:
         adSpot = new TableAdSpotType(context, spotCode, handler, options, ignoreActivityState);
         break;
      case TYPE_DIALOG:
         adSpot = new DialogAdSpotType(context, spotCode, handler, listener);
         break;
      case TYPE_BANNER:
      case TYPE_BIG_BANNER:
      case TYPE_RECTANGLE_BANNER:
         adSpot = new SizedAdView(context, spotCode, handler, options, ignoreActivityState, type);
         break;
      default:
         break;
      }

      return adSpot;
   }

   protected AppConfig getConfig() {
      // waits for the background initialization to finish
      synchronized(this.lock) {
      }

      return this.config;
   }

   protected void sendNotification(final PendingNotification notification) {
      // A separate thread lets the caller return at once instead of waiting on the init lock.
      Thread sendThread = new Thread() {
         @Override
         public final void run() {
            // waits for the background initialization to finish
            synchronized(AdSpotManager.this.lock) {
            }

            AdSpotManager.this.notificationHandler.addNotification(notification);
         }
      };
      sendThread.start();
   }

   /**
    * True when getApplicationInfo finds the package; NameNotFoundException leaves the result
    * false.
    */
   protected boolean isPackageInstalled(String packageName) {
      boolean ret = false;

      try {
         this.packageManager.getApplicationInfo(packageName, 0);
         ret = true;
      } catch (PackageManager.NameNotFoundException e) {
      }

      return ret;
   }

   protected String getPackageName() {
      return this.packageName;
   }
}
