/*
 * Drives the robot map screen through the fragment lifecycle. onCreate reads a static map id, and
 * onCreateView may schedule a switch to the settings screen. It then builds a MapConsumer over the
 * layout's SurfaceView, wires the zoned and goto bars and the command buttons, and shows a
 * blocking loading dialog. onResume and onPause start and stop the map controller, and
 * onDestroyView stops it and dismisses the dialog. The buttons switch the controller between MAIN,
 * ZONED_CLEAN and GOTO while VisibilityAnimationListener slides the matching bar in or out. When
 * staticMapId is above 0, a sent command replaces this fragment with a fresh MapFragment.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.briroto.xiaomi.HeartBeatView;
import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.net.DatagramSocket;

import org.json.JSONArray;

/**
 * Map screen with controls for zoned cleaning, goto targets, spot cleaning, docking and starting a
 * clean; each command is sent as a UDP packet to the address of NavMainActivity.currentRobot.
 */
public class MapFragment extends Fragment {
   /**
    * Set in onCreate from the "staticmapurl" argument and reset to 0 when there are no arguments.
    * Any value above 0 makes the command handlers reload the fragment after sending.
    */
   public static long staticMapId;
   /**
    * Static, so a dialog created by one instance is the one dismissed in onDestroyView of whichever instance
    * runs it.
    */
   public static ProgressDialog loadingDialog;
   /**
    * Static and reassigned on every onCreateView, so it always holds the most recently inflated
    * layout.
    */
   public static View rootView;
   /**
    * Null until onCreateView runs, which is why onAttach and onResume test it before calling
    * start().
    */
   public MapConsumer mapController;
   public Animation gotoHideAnimation;
   public Animation gotoShowAnimation;
   public View gotoControllersView;
   /**
    * First holds the goto_cancel view, but onCreateView later reassigns it to the goto_there view.
    */
   public HeartBeatView gotoCancelButton;
   public HeartBeatView gotoButton;
   public Animation zonedHideAnimation;
   public Animation zonedShowAnimation;
   public HeartBeatView zonedCleanButton;
   public HeartBeatView zoneAddButton;
   public HeartBeatView zonedCancelButton;
   public HeartBeatView zonedButton;
   public View zonedControllersView;
   /**
    * Looked up from the same goto_cancel id as gotoCancelButton, so both refer to one view.
    */
   public HeartBeatView gotoCancelButton2;
   public HeartBeatView smartChargeButton;
   public HeartBeatView gotoSpotButton;
   public HeartBeatView startButton;

   /**
    * Builds one show and one hide animation for each bar. It must run after the bar views are
    * looked up, because each listener keeps the view reference passed in here; called earlier, the
    * listeners would hold null.
    */
   public void initAnimations() {
      this.zonedShowAnimation = createAnimation(this.zonedControllersView, R.anim.slide_in_bottom_self_height, true);
      this.zonedHideAnimation = createAnimation(this.zonedControllersView, R.anim.slide_out_bottom_self_height, false);
      this.gotoShowAnimation = createAnimation(this.gotoControllersView, R.anim.slide_in_bottom_self_height, true);
      this.gotoHideAnimation = createAnimation(this.gotoControllersView, R.anim.slide_out_bottom_self_height, false);
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // At attach time onCreateView may not have run yet; instanceof is false for null, so start() is
      // skipped until a controller exists.
      if (this.mapController instanceof MapConsumer) {
         this.mapController.start();
      }

   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      if (this.getArguments() != null) {
         // Bundle.getLong yields 0 when the key is absent, so an argument bundle without this key
         // also disables the reload behaviour.
         staticMapId = this.getArguments().getLong("staticmapurl");
      } else {
         staticMapId = 0L;
      }

      // Records a screen view for tracking. Any Exception from the tracker is swallowed, so
      // tracking cannot stop the fragment from being created.
      DeviceSession session = MainNavHelper.getRobotClient();

      try {
         EventTracker.TrackerBuilder builder = EventTracker.track().screen("/MapFragment");
         builder.title("Map");
         builder.with(session);
      } catch (Exception e) {
         ;
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
      MapDownloader.captchaActive = false;
      // Without usable account data the settings screen is opened instead
      if ((NavMainActivity.currentRobot.getToken().isEmpty() || NavMainActivity.currentRobot.getDeviceId() == 0L)
            && !NavMainActivity.currentRobot.getMode().equals("flolevacweb") && !NavMainActivity.currentRobot.getMode().equals("custom")
            || NavMainActivity.currentRobot.getMode().isEmpty()) {
         // The condition groups as (missing token or device id, and mode neither flolevacweb nor
         // custom) or empty mode. For example, an empty token with mode custom does not redirect,
         // while an empty mode redirects even with a token and id set. On a thread that already
         // has a Looper, prepare throws and the catch ignores it; the Handler below then posts to
         // that thread's looper.
         try {
            Looper.prepare();
         } catch (Exception e) {
            ;
         }

         (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
               try {
                  // The rest of onCreateView still runs and shows the loading dialog. Replacing
                  // this fragment 100 ms later destroys its view, and onDestroyView then dismisses
                  // that dialog. Failures such as a detached fragment are ignored.
                  SettingsFragment mainFragment = new SettingsFragment();
                  FragmentTransaction mainFragmentTrans = MapFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                  mainFragmentTrans.replace(R.id.flContent, mainFragment);
                  mainFragmentTrans.commit();
                  Toast.makeText(MapFragment.this.getActivity().getApplicationContext(), MapFragment.this.getString(R.string.no_account_data), Toast.LENGTH_LONG).show();
               } catch (Exception e) {
                  ;
               }

            }
         }, 100L);
      }

      rootView = inflater.inflate(R.layout.map_fragment, container, false);
      // The map starts in MAIN mode. All four callbacks are empty, so map load, update or error
      // events change nothing on this screen and never dismiss loadingDialog.
      this.mapController = new MapConsumer((SurfaceView)rootView.findViewById(R.id.clean_map_view), ViewMode.MAIN, new MapCallback() {
         @Override
         public void onMapLoaded() {
         }

         @Override
         public void onMapUpdated() {
         }

         @Override
         public void onMapError() {
         }

         @Override
         public void onMapClosed() {
         }
      });
      this.gotoControllersView = rootView.findViewById(R.id.goto_controllers);
      this.zonedControllersView = rootView.findViewById(R.id.zoned_controllers);
      this.zonedButton = (HeartBeatView)rootView.findViewById(R.id.main_page_zoned);
      this.gotoButton = (HeartBeatView)rootView.findViewById(R.id.main_page_goto);
      this.initAnimations();
      this.zonedButton.setEnabled(true);
      this.zonedButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Switches the map to zone editing and slides the zoned bar in; the bar only becomes
            // clickable when the show animation ends.
            mapController.setMode(ViewMode.ZONED_CLEAN);
            zonedControllersView.startAnimation(zonedShowAnimation);
         }
      });
      this.gotoButton.setEnabled(true);
      this.gotoButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            mapController.setMode(ViewMode.GOTO);
            gotoControllersView.startAnimation(gotoShowAnimation);
         }
      });
      this.gotoCancelButton = (HeartBeatView)rootView.findViewById(R.id.goto_cancel);
      this.gotoCancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            gotoControllersView.startAnimation(gotoHideAnimation);
         }
      });
      this.zonedCancelButton = (HeartBeatView)rootView.findViewById(R.id.zoned_cancel);
      this.zonedCancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Hides the zoned bar and returns the map to MAIN. Unlike the zoned clean handler, it
            // does not call reset().
            zonedControllersView.startAnimation(zonedHideAnimation);
            mapController.setMode(ViewMode.MAIN);
         }
      });
      this.zonedCleanButton = (HeartBeatView)rootView.findViewById(R.id.zoned_clean);
      this.zonedCleanButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // At least one zone must exist before a zoned clean is sent; with zero zones only a
            // toast appears.
            if (mapController.getZoneCount() <= 0) {
               Toast.makeText(MapFragment.this.getActivity(), MapFragment.this.getResources().getString(R.string.zoned_clean_area_none), Toast.LENGTH_SHORT).show();
            } else {
               mapController.getZones().toString();
               try {
                  // A new socket is created for every send.
                  DatagramSocket ds = new DatagramSocket();
                  ds.setReuseAddress(true);
                  // Encodes "app_zoned_clean" with the zones JSON for the current robot and sends
                  // it to the robot's address. The hide, reset and mode change come after this
                  // call in the same try, so an exception while opening the socket or encoding
                  // leaves the bar open and the zones intact.
                  RobotProtocol.sendPacketAsync(ds, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_zoned_clean", mapController.getZones()));
                  zonedControllersView.startAnimation(zonedHideAnimation);
                  mapController.reset();
                  mapController.setMode(ViewMode.MAIN);
                  // Reload the fragment when a static map is shown
                  if (MapFragment.staticMapId > 0L) {
                     Fragment mainFragment;
                     try {
                        // The new instance has no arguments, so its onCreate sets staticMapId to 0
                        // and later commands will not reload again.
                        mainFragment = MapFragment.class.newInstance();
                     } catch (Exception e) {
                        mainFragment = null;
                     }

                     FragmentTransaction mainFragmentTrans = MapFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                     mainFragmentTrans.replace(R.id.flContent, mainFragment);
                     mainFragmentTrans.commit();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

         }
      });
      this.zonedCleanButton.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            try {
               // Copies the zones JSON text to the clipboard. Any failure shows the error_internal
               // toast instead. Returning true consumes the long press, so no click follows it.
               ClipData clip = ClipData.newPlainText("ZoneCleanParams", mapController.getZones().toString());
               ClipboardManager clipboard = (ClipboardManager) MapFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
               clipboard.setPrimaryClip(clip);
               Toast.makeText(MapFragment.this.getActivity(), MapFragment.this.getResources().getString(R.string.copy_sucessfull), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
               try {
                  Toast.makeText(MapFragment.this.getActivity(), MapFragment.this.getResources().getString(R.string.error_internal), Toast.LENGTH_SHORT).show();
               } catch (Exception e2) {
                  ;
               }
            }

            return true;
         }
      });
      this.zoneAddButton = (HeartBeatView)rootView.findViewById(R.id.zone_add);
      this.zoneAddButton.setEnabled(true);
      this.zoneAddButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Caps zones at five: with 4 zones a fifth is added, and with 5 the too-many toast
            // appears instead.
            if (mapController.getZoneCount() < 5) {
               mapController.addZone();
            } else {
               Toast.makeText(MapFragment.this.getActivity(), MapFragment.this.getResources().getString(R.string.clean_area_too_many), Toast.LENGTH_SHORT).show();
            }

            // Runs after every press, so the clean button is enabled even when the cap refused the
            // new zone.
            if (!zonedCleanButton.isEnabled()) {
               zonedCleanButton.setEnabled(true);
            }

         }
      });
      this.gotoCancelButton2 = (HeartBeatView)rootView.findViewById(R.id.goto_cancel);
      // Because this is the same view as gotoCancelButton, this listener replaces the earlier one.
      // Tapping cancel therefore both hides the goto bar and returns the map to MAIN.
      this.gotoCancelButton2.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            gotoControllersView.startAnimation(gotoHideAnimation);
            mapController.setMode(ViewMode.MAIN);
         }
      });
      this.gotoSpotButton = (HeartBeatView)rootView.findViewById(R.id.goto_spot);
      this.gotoSpotButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DeviceSession session = MainNavHelper.getRobotClient();

            try {
               // Reports a tracking event named CleanSpot with value 1000; its category string
               // comes from StringCrypto.decrypt. Any failure is ignored.
               EventTracker.EventBuilder builder = EventTracker.track().event(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==", StringCrypto.getKey()), "action");
               builder.name("CleanSpot");
               builder.value(1000.0F);
               builder.with(session);
            } catch (Exception e) {
               ;
            }

            Fragment mainFragment;
            try {
               DatagramSocket ds = new DatagramSocket();
               // Sends "app_spot" with no parameters. The mode reset and bar hide below lie
               // outside this try, so they run even if sending throws.
               RobotProtocol.sendPacketAsync(ds, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_spot", null));
            } catch (Exception e) {
               e.printStackTrace();
            }

            mapController.setMode(ViewMode.MAIN);
            gotoControllersView.startAnimation(gotoHideAnimation);
            if (MapFragment.staticMapId > 0L) {
               try {
                  mainFragment = MapFragment.class.newInstance();
               } catch (Exception e) {
                  mainFragment = null;
               }

               try {
                  FragmentTransaction mainFragmentTrans = MapFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                  mainFragmentTrans.replace(R.id.flContent, mainFragment);
                  mainFragmentTrans.commit();
               } catch (Exception e) {
                  ;
               }
            }

         }
      });
      this.smartChargeButton = (HeartBeatView)rootView.findViewById(R.id.main_page_charge);
      this.smartChargeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DeviceSession session = MainNavHelper.getRobotClient();

            try {
               // Reports GoHome with value 1000, the same way as the spot action.
               EventTracker.EventBuilder builder = EventTracker.track().event(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==", StringCrypto.getKey()), "action");
               builder.name("GoHome");
               builder.value(1.0E3F);
               builder.with(session);
            } catch (Exception e) {
               ;
            }

            Fragment mainFragment;
            try {
               DatagramSocket ds = new DatagramSocket();
               // Sends "app_smart_charge". Unlike spot cleaning, it leaves the map mode and the
               // bars unchanged.
               RobotProtocol.sendPacketAsync(ds, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_smart_charge", null));
            } catch (Exception e) {
               e.printStackTrace();
            }

            if (MapFragment.staticMapId > 0L) {
               try {
                  mainFragment = MapFragment.class.newInstance();
               } catch (Exception e) {
                  mainFragment = null;
               }

               try {
                  FragmentTransaction mainFragmentTrans = MapFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                  mainFragmentTrans.replace(R.id.flContent, mainFragment);
                  mainFragmentTrans.commit();
               } catch (Exception e) {
                  ;
               }
            }

         }
      });
      this.startButton = (HeartBeatView)rootView.findViewById(R.id.start_btn);
      this.startButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Reads the verify_start flag from the "settings" preferences, defaulting to false.
            // When it is true, the start command waits for confirmation.
            boolean verify_start = NavMainActivity.instance.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("verify_start", false);
            if (verify_start) {
               // The dialog uses NavMainActivity.instance as its context. "Yes" tracks and sends
               // app_start, and "no" does nothing. This confirmed path returns before the reload
               // block, so it never reloads the fragment even when staticMapId is above 0.
               AlertDialog.Builder builder = new AlertDialog.Builder(NavMainActivity.instance);
               builder.setTitle(MapFragment.this.getString(R.string.confirmation_required));
               builder.setMessage(MapFragment.this.getString(R.string.confirm_start_dialog));
               builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     DeviceSession session = MainNavHelper.getRobotClient();

                     try {
                        EventTracker.EventBuilder eventBuilder = EventTracker.track().event(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==", StringCrypto.getKey()), "action");
                        eventBuilder.name("Start Clean");
                        eventBuilder.value(1000.0F);
                        eventBuilder.with(session);
                     } catch (Exception e) {
                        ;
                     }

                     try {
                        DatagramSocket ds = new DatagramSocket();
                        RobotProtocol.sendPacketAsync(ds, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_start", null));
                     } catch (Exception e) {
                        ;
                     }

                  }
               });
               builder.setNegativeButton(android.R.string.no, null);
               builder.show();
               // Skips the unconfirmed send below, so app_start goes out only after the user
               // presses yes.
               return;
            }

            DeviceSession session = MainNavHelper.getRobotClient();

            try {
               EventTracker.EventBuilder eventBuilder = EventTracker.track().event(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==", StringCrypto.getKey()), "action");
               eventBuilder.name("Start Clean");
               eventBuilder.value(1000.0F);
               eventBuilder.with(session);
            } catch (Exception e) {
               ;
            }

            try {
               DatagramSocket ds = new DatagramSocket();
               // Send failures are ignored without logging, unlike the zoned and goto handlers.
               RobotProtocol.sendPacketAsync(ds, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_start", null));
            } catch (Exception e) {
               ;
            }

            if (MapFragment.staticMapId > 0L) {
               Fragment mainFragment;
               try {
                  mainFragment = MapFragment.class.newInstance();
               } catch (Exception e) {
                  mainFragment = null;
               }

               try {
                  FragmentTransaction mainFragmentTrans = MapFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                  mainFragmentTrans.replace(R.id.flContent, mainFragment);
                  mainFragmentTrans.commit();
               } catch (Exception e) {
                  ;
               }
            }

         }
      });
      // From here on, gotoCancelButton refers to the goto_there view, and its listener sends the
      // chosen target.
      this.gotoCancelButton = (HeartBeatView)rootView.findViewById(R.id.goto_there);
      this.gotoCancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The target is read before sending and passed as the request parameters for
            // "app_goto_target".
            JSONArray targetPoint = mapController.getGotoTarget();

            try {
               DatagramSocket ds = new DatagramSocket();
               ds.setReuseAddress(true);
               RobotProtocol.sendPacketAsync(ds, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_goto_target", targetPoint));
               gotoControllersView.startAnimation(gotoHideAnimation);
               mapController.reset();
               // After sending, the bar is hidden and the view returns to MAIN, as after a zoned
               // clean.
               mapController.setMode(ViewMode.MAIN);
               if (MapFragment.staticMapId > 0L) {
                  Fragment mainFragment;
                  try {
                     mainFragment = MapFragment.class.newInstance();
                  } catch (Exception e) {
                     mainFragment = null;
                  }

                  try {
                     FragmentTransaction mainFragmentTrans = MapFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                     mainFragmentTrans.replace(R.id.flContent, mainFragment);
                     mainFragmentTrans.commit();
                  } catch (Exception e) {
                     ;
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      });
      this.gotoCancelButton.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            try {
               // Copies the goto target JSON text to the clipboard. It consumes the long press the
               // same way the zoned clean button does.
               ClipData clip = ClipData.newPlainText("GotoParams", mapController.getGotoTarget().toString());
               ClipboardManager clipboard = (ClipboardManager) MapFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
               clipboard.setPrimaryClip(clip);
               Toast.makeText(MapFragment.this.getActivity(), MapFragment.this.getResources().getString(R.string.copy_sucessfull), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
               try {
                  Toast.makeText(MapFragment.this.getActivity(), MapFragment.this.getResources().getString(R.string.error_internal), Toast.LENGTH_SHORT).show();
               } catch (Exception e2) {
                  ;
               }
            }

            return true;
         }
      });
      // A new dialog is created for each view and replaces the static reference. Because it is not
      // cancelable, within this class it closes only through its cancel button or onDestroyView.
      loadingDialog = new ProgressDialog(this.getContext());
      loadingDialog.setMessage(this.getString(R.string.loading_map));
      loadingDialog.setCancelable(false);
      loadingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            try {
               // Cancelling leaves the map by replacing this fragment with RobotControlFragment,
               // then dismisses the dialog. The two steps have separate catches, so the dialog
               // still closes if the replacement fails.
               Fragment mainFragment = RobotControlFragment.class.newInstance();
               FragmentTransaction mainFragmentTrans = MapFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
               mainFragmentTrans.replace(R.id.flContent, mainFragment);
               mainFragmentTrans.commit();
            } catch (Exception e) {
               ;
            }

            try {
               dialog.dismiss();
            } catch (Exception e) {
               ;
            }

         }
      });
      // Shown on every view creation; onDestroyView dismisses it.
      loadingDialog.show();
      return rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();

      try {
         // Each step has its own catch, so a failing stop() cannot prevent the dialog from being
         // dismissed.
         this.mapController.stop();
      } catch (Exception e) {
         ;
      }

      try {
         // Dismisses whichever dialog the static field currently holds, which is the one from the
         // latest onCreateView.
         loadingDialog.dismiss();
      } catch (Exception e) {
         ;
      }

   }

   @Override
   public void onPause() {
      // Unlike onDestroyView, a failure in stop() here is not caught.
      super.onPause();
      this.mapController.stop();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Restarts the controller that onPause stopped. The first onResume comes after onCreateView,
      // so the controller exists by then.
      if (this.mapController instanceof MapConsumer) {
         this.mapController.start();
      }

   }

   /**
    * Loads the slide animation, overrides its duration with the main_page_bar_animate_duration
    * resource, and attaches the visibility listener. It needs an attached activity, because
    * getActivity() supplies the context.
    */
   public Animation createAnimation(View view, int animationId, boolean showOnEnd) {
      Animation anim = AnimationUtils.loadAnimation(this.getActivity().getApplicationContext(), animationId);
      anim.setDuration(this.getResources().getInteger(R.integer.main_page_bar_animate_duration));
      anim.setAnimationListener(new MapFragment.VisibilityAnimationListener(view, showOnEnd));
      return anim;
   }

   /**
    * Applies the visibility change that an animation implies to the one view it was built for. The
    * showOnEnd flag selects either slide-in or slide-out behaviour.
    */
   public class VisibilityAnimationListener implements Animation.AnimationListener {
      public final View view;
      public final boolean showOnEnd;

      public VisibilityAnimationListener(View view, boolean showOnEnd) {
         this.view = view;
         this.showOnEnd = showOnEnd;
      }

      @Override
      public void onAnimationEnd(Animation animation) {
         // The bar accepts clicks only once it is fully shown and stops accepting them once it
         // is gone.
         if (this.showOnEnd) {
            this.view.setVisibility(View.VISIBLE);
            this.view.setClickable(true);
         } else {
            this.view.setVisibility(View.GONE);
            this.view.setClickable(false);
         }

      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
         // A sliding-in bar must be visible from the first frame to be seen moving. A sliding-out
         // bar stays visible until onAnimationEnd sets it GONE.
         if (this.showOnEnd) {
            this.view.setVisibility(View.VISIBLE);
         }

      }
   }
}
