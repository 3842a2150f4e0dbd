/*
 * Runs a probe calibration against a ring gage of known size as a chain of short G-code scripts,
 * where each script's completion callback schedules executeNextStep for the next step on the UI
 * thread. m_NextStep selects the step and m_CalibLoop counts four passes of four touches, two with
 * the probe at 0° and two at 180°. The first pass of each pair only re-centres the start position.
 * Touches are stored in order in m_ProbeRes, and the final step turns the second pass of each pair
 * into per-axis probe offset parameters in the machine state.
 */
package obladex;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;

import brivatro.simulator.probe.RingGageSimulator;

public class ProbeCalibration2 {

   static final String NOP = ";\n";

   /**
    * Sixteen touch results, four per pass in the order X-, X+, Y-, Y+; slots 0–3 and 8–11 only
    * re-centre, while slots 4–7 (0°) and 12–15 (180°) feed the result.
    */
   double m_ProbeRes[] = new double[16];
   
   /**
    * Next free slot in m_ProbeRes; it advances once per probing script whether the touch succeeded
    * or not.
    */
   int m_ResIdx;
   int m_CalibrationStep;
   int m_CalibLoop;
   int m_Axis;
   /**
    * Gage centre in machine coordinates, converted to work coordinates on every executeNextStep,
    * so a centre changed in step 5 is used by the following touches.
    */
   double m_StartPos[];
   double m_CalibGageSize;

   boolean m_ProbeAt180;
   boolean m_Capture;

   /**
    * Step run by the next executeNextStep: -1 drives to the simulator start, 0 asks for the
    * orientation, 1 to 4 probe, 5 evaluates and 99 reports failure.
    */
   int m_NextStep;

   /**
    * Resets the run state and takes the current position as the centre; only the Yes callback
    * starts the chain, at -1 in simulation (with a ring gage simulator attached) or else at 0,
    * overwriting the m_NextStep set here.
    */
   public void startCalibration(Main main, double gagesize) {
      m_CalibLoop = 0;
      m_ProbeAt180 = false; // start from 0 deg
      m_ResIdx = 0;
      main.m_MachController.syncMachStateWithMotorPositions();
      m_StartPos = main.m_MachController.m_MachState.getAxisPos();
      m_CalibGageSize = gagesize;
      m_Capture = false;
      m_NextStep = 1;

      UWKit.showConfirmDialog("Probe Calibration",
                              "Confirm Probe Calibration?<br><br>Pressing 'Yes' will start the calibration.",
                              "Yes", null, "Cancel", (options) -> {
                                 if (options == DialogCallback.DialogOptions.YES) {
                                    if (ConnectionState.SIMULATION == main.m_MachController.getConnectionState()) {
                                       m_NextStep = -1;
                                       Main.m_MainWindow.selectMainView("g-code-view");
                                       RingGageSimulator simalator = new RingGageSimulator();
                                       main.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(simalator);
                                    } else {
                                       m_NextStep = 0;
                                    }
                                    UWKit.closeDialog();
                                    executeNextStep(main);
                                 }
                              });
   }

   private void executeNextStep(Main main) {
      
      System.out.println("m_CalibLoop "+ m_CalibLoop + " m_NextStep " + m_NextStep);
      
      
      String script = "";
      String probemove = "G90 F60";

      MachState machstate = main.m_MachController.getMachState();
      
      // probing distance from the start position
      double probeDistance = machstate.getParamDouble(15193);
      // the scripts move in work coordinates, the start and the touches are machine positions
      double center[] = main.m_MachController.m_MachState.axisToLocal(m_StartPos);
      double x = center[0];
      double y = center[1];
      double z = center[2];
      // Post-increment: the current value runs and the next call gets the following step unless a
      // case sets m_NextStep itself, e.g. after step 4 the next call runs 5.
      switch (m_NextStep++) {
         // Simulation only: lifts Z, drives to the simulator's start position in work coordinates
         // and sets the gage size to 20 in place of the size passed in; the chain then continues
         // at step 0.
         case -1:
            script += "G0 Z15 \n";
            double sp[] = main.m_MachController.m_MachState.axisToLocal(main.m_MachController.m_MotorController.m_Simulator.getProbeSimulator().getStartPos());
            script += "G90 G0 Z 80.0\n";
            script += "G0X " +  sp[0] + "Y " + sp[1] + "\n";
            script += "G0 Z " + sp[2] + "\n";
            m_CalibGageSize = 20;
            break;
         case 0:
            // The position where the probe now stands becomes the centre for the coming pass, and
            // a simulated probe is given the current orientation.
            main.m_MachController.syncMachStateWithMotorPositions();
            m_StartPos = main.m_MachController.m_MachState.getAxisPos();
            RingGageSimulator probe = (RingGageSimulator) main.m_MachController.m_MotorController.m_Simulator.getProbeSimulator();
            if (probe != null) {
               probe.setProbeOrienation(m_ProbeAt180);
            }
            // Returns without a script, so the chain waits for Yes; Yes runs step 1 at once and
            // opens the in-progress dialog, whose Cancel sets step 99 and stops the cycle so the
            // next executeNextStep reports failure. Cancel here ends the calibration with no
            // further step.
            UWKit.showConfirmDialog("Probe Calibration",
                                    "Confirm that the probe is in " + (m_ProbeAt180 ? "180°" : "0°") + " orientation?<br><br>Pressing 'Yes' will start the calibration.",
                                    "Yes", null, "Cancel", (options) -> {
                                       if (options == DialogCallback.DialogOptions.YES) {
                                          executeNextStep(main);
                                          UWKit.showInformationDialog("Probe Calibration",
                                                                      "Calibration in progress.<br><br>Press Cancel to STOP",
                                                                      null, null, "Cancel", (options1) -> {
                                                                         m_NextStep = 99;
                                                                         main.m_MachController.stopCycle();
                                                                      });
                                       }
                                    });
            return;
         // Each probing step returns to the centre, probes outward by probeDistance in one direction with
         // G31, then returns. m_Capture makes the callback store the touch position.
         case 1:
            script += ";case 1\n";
            script += "G0 X" + x + " Y" + y + " \n";
            script += probemove + " G31 X" + (x - probeDistance) + " \n";
            script += "G0 X" + x + " Y" + y + " \n";
            m_Capture = true;
            break;
         case 2:
            script += ";case 2\n";
            script += "G0 X" + x + " Y" + y + " \n";
            script += probemove + " G31 X" + (x + probeDistance) + " \n";
            script += "G0 X" + x + " Y" + y + " \n";
            m_Capture = true;
            break;
         case 3:
            script += ";case 3\n";
            script += "G0 X" + x + " Y" + y + " \n";
            script += probemove + " G31 Y" + (y - probeDistance) + " \n";
            script += "G0 X" + x + " Y" + y + " \n";
            m_Capture = true;
            break;
         case 4:
            script += ";case 4\n";
            script += "G0 X" + x + " Y" + y + " \n";
            script += probemove + " G31 Y" + (y + probeDistance) + " \n";
            script += "G0 X" + x + " Y" + y + " \n";
            m_Capture = true;
            break;
         case 5:
            // m_CalibLoop 0 to 3 selects re-centre at 0°, switch to 180°, re-centre at 180°, or
            // compute. The NOP script still goes through execute so that its completion callback
            // continues the chain.
            switch (m_CalibLoop++) {
               case 0: // First 4 measurements done at 0deg orientation

                  // The new centre is the midpoint of opposite touches, e.g. X touches at 101.2
                  // and 120.8 give 111.0, and the next pass probes from there.
                  m_StartPos[0] = (m_ProbeRes[0] + m_ProbeRes[1]) / 2;
                  m_StartPos[1] = (m_ProbeRes[2] + m_ProbeRes[3]) / 2;
                  System.out.printf("center %f %f\n", m_StartPos[0], m_StartPos[1]);

                  m_NextStep = 1;
                  script = NOP;
                  break;
               case 1: // go again with 180 degrees
                  // Closes the in-progress dialog and returns to step 0 to ask for 180°; later
                  // touches fill slots 8 onward.
                  UWKit.closeDialog();
                  m_ProbeAt180 = true;
                  m_NextStep = 0;
                  script = NOP;
                  break;
               case 2:
                  m_StartPos[0] = (m_ProbeRes[8] + m_ProbeRes[9]) / 2;
                  m_StartPos[1] = (m_ProbeRes[10] + m_ProbeRes[11]) / 2;
                  System.out.printf("center %f %f\n", m_StartPos[0], m_StartPos[1]);

                  m_NextStep = 1;
                  script = NOP;
                  break;
               case 3:
                  for (int i = 0; i < m_ProbeRes.length; i += 2) {
                     System.out.printf("r[%d] = %1.3f r[%d] = %1.3f\n", i, m_ProbeRes[i], i + 1, m_ProbeRes[i + 1]);
                  }


                  double probedxsize = 0;
                  double probedysize = 0;

                  // Probe size per axis is the gage size minus the span between opposite touches,
                  // averaged over slots 4–7 and 12–15; e.g. gage 20 with X touches at -8.99 and
                  // 8.99 (span 17.98) gives 2.02.
                  for (int i = 0; i < m_ProbeRes.length; i += 8) {
                     probedxsize += m_CalibGageSize - (m_ProbeRes[i + 5] - m_ProbeRes[i + 4]);
                     probedysize += m_CalibGageSize - (m_ProbeRes[i + 7] - m_ProbeRes[i + 6]);
                     System.out.printf("xsize=%f ", m_CalibGageSize - (m_ProbeRes[i + 5] - m_ProbeRes[i + 4]));
                     System.out.printf("ysize=%f \n", m_CalibGageSize - (m_ProbeRes[i + 7] - m_ProbeRes[i + 6]));
                  }
                  probedxsize = 0.5 * probedxsize;
                  probedysize = 0.5 * probedysize;

                  double xoffs = 0;
                  double yoffs = 0;

                  // The offset is half the shift of each touch between 0° and 180°, averaged over
                  // both touches: 0° touches -9.00 and 9.00 and 180° touches -8.98 and 9.02 give
                  // halves 0.01 and 0.01, a sum of 0.02 and an average of 0.01.
                  for (int i = 0; i < 2; ++i) {
                     xoffs += (m_ProbeRes[12 + i] - m_ProbeRes[4 + i]) * 0.5;
                     yoffs += (m_ProbeRes[14 + i] - m_ProbeRes[6 + i]) * 0.5;
                     System.out.printf("xoffs=%f ", (m_ProbeRes[12 + i] - m_ProbeRes[4 + i]) * 0.5);
                     System.out.printf("yoffs=%f \n", (m_ProbeRes[14 + i] - m_ProbeRes[6 + i]) * 0.5);

                  }
                  xoffs *= 0.5;
                  yoffs *= 0.5;

                  System.out.printf("PROBE SIZE   X=%1.3f    Y=%1.3f\n", probedxsize, probedysize);
                  System.out.printf("PROBE OFFSET X=%1.3f    Y=%1.3f\n", xoffs, yoffs);

                  // Each side gets half the probe size plus or minus the offset: size 2.02 and
                  // offset 0.01 give 1.02 on the positive side and 1.00 on the negative.
                  double xplusoff = probedxsize / 2 + xoffs;
                  double yplusoff = probedysize / 2 + yoffs;
                  double xminusoff = probedxsize / 2 - xoffs;
                  double yminusoff = probedysize / 2 - yoffs;

                  System.out.println("PROBE_CALIB_NEG_OFFSET (x) " + xminusoff);
                  System.out.println("PROBE_CALIB_NEG_OFFSET (y) " + yminusoff);
                  System.out.println("PROBE_CALIB_POS_OFFSET (x) " + xplusoff);
                  System.out.println("PROBE_CALIB_POS_OFFSET (y) " + yplusoff);

                  // offset subtracted from the calibrated values
                  double offset = machstate.getParamDouble(15213);
                  // negative (67108864) and positive (67108865) probe offsets per axis
                  machstate.setParam(67108864, 0, xminusoff - offset);
                  machstate.setParam(67108864, 1, yminusoff - offset);
                  machstate.setParam(67108865, 0, xplusoff - offset);
                  machstate.setParam(67108865, 1, yplusoff - offset);

                  // No script runs after this, so the chain ends; OK detaches any probe simulator
                  // and switches to the work offsets view.
                  UWKit.closeDialog();
                  UWKit.showInformationDialog("Probe Calibration",
                                              "Probe calibration succeeded!",
                                              "OK", null, null, (options) -> {
                                                 main.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null);
                                                 Main.m_MainWindow.selectMainView("work-offsets-view");
                                              });
                  return;
            }
            break;
         // Reached from the in-progress Cancel, a failed touch or a script error; it runs no
         // script, so the chain ends here.
         case 99:
            UWKit.closeDialog();
            UWKit.showInformationDialog("Probe Calibration",
                                        "Probe calibration failed!",
                                        "OK", null, null, (options) -> {
                                           main.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null);
                                           Main.m_MainWindow.selectMainView("work-offsets-view");
                                        });
            return;
      }

      // Every case that continues the chain leaves a non-empty script; M2 ends the program, and
      // the callback below runs the next step.
      if (!script.isEmpty()) {
         script += "M2 \n";
         System.out.println("m_NextStep " + m_NextStep + " m_CalibLoop " + m_CalibLoop + " script=\n" + script);
         main.m_ToolpathDisplayPanel.clearAllToolpaths();
         // setting saved before the script and restored after it
         boolean softlimits = machstate.getParamBoolean(15133);
         Main.m_MainWindow.execute(script, (error) -> {
            machstate.setParam(15133, softlimits);
            main.m_ToolpathDisplayPanel.clearAllToolpaths();
            try {
               if (error == null) {
                  if (m_Capture) {
                     double[] probepos = main.m_MachController.getProbedPosition();
                     // A failed probe leaves the slot at its old value and routes the next
                     // step to the failure dialog.
                     if (probepos == null) {
                        System.err.println("Probing script failed!");
                        m_NextStep = 99;
                     } else {
                        // The slot index picks the axis: slots 0–1 read X (index 0) and 2–3 read Y
                        // (index 1), repeating every four, e.g. slot 6 gives (6/2)%2 = 1, Y.
                        m_ProbeRes[m_ResIdx] = probepos[(m_ResIdx / 2) % 2];
                     }

                     System.out.printf("m_ProbeRes[%d] = %f\n", m_ResIdx, m_ProbeRes[m_ResIdx]);
                     m_ResIdx++;
                     m_Capture = false;
                  }
               } else {
                  System.out.println("Error "+error);
                  UWKit.showInformationDialog("Probe Calibration", 
                                              "Probe calibration failed!",
                                              "OK", null, null, null);
                  m_NextStep = 99;
               }
               // The next step runs later on the UI thread, not inside this callback; an exception
               // before this line is only printed and stops the chain.
               UWKit.scheduleInEDT(() -> executeNextStep(main));
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         });
      }
   }
}
