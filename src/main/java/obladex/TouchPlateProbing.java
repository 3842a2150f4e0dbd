package obladex;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;
import obladex.planner.VecMath;

import brivatro.simulator.probe.TouchPlateSimulator;

/**
 * Performs touch plate probing.
 */
public class TouchPlateProbing {
  /**
   * Picks which axis is probed first, the approach signs and the expected edge angle.
   */
  public enum Corner { BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT }

  // empty g-code line used when a step is skipped
  static final String NOP = ";\n";
  
	private boolean m_ProbeZ = true; // probe Z axis?
	private boolean m_ProbeRot = true; // probe Rotation axis?
	private double m_EdgeH = 5.0; // probe edge horizontal offset
	private double m_EdgeV = 5.0; // probe edge vertical offset

	/**
	 * -1 is simulation positioning, 0–5 are the probing steps, and 99 is failure.
	 */
	private int m_NextStep; 
  private double[] m_StartPos; 
  private double approachAx0; 
  private double approachAx1;
  private double approachZ;
  private double probeDistance;
  private double toolRadius; 
  private int axis0Index;
  private int axis1Index;
  private String axis0Name;
  private String axis1Name;
  private String zName;
  private String feedCommand;
  private double m_RotAxisAngle; 
	private double m_NewRotation;

  /**
   * Selects which probed-position field receives the result of the script now running.
   */
  public enum Capture { PZ, P0, P1, P2 };
  private Capture m_Capture;

	public TouchPlateProbing() {
	}
	
  public void startTouch(final Main mainContext, final Corner corner) {
    // ask user for confirmation
    UWKit.showConfirmDialog("Touch Plate Probing",
      "Confirm Touch Plate Probing?<br><br>" +
      "Pressing 'Yes' will start the probing.",
      "Yes", null, "Cancel",
      (DialogCallback.DialogOptions answer) -> {
        if (DialogCallback.DialogOptions.YES == answer) {
          initTouchParameters(mainContext, corner);
          executeNextStep(mainContext);
          UWKit.showInformationDialog("Touch Plate Probing",
            "Probing in progress." +
            "<br><br>Press Cancel to STOP",
            null, null, "Cancel",
            (DialogCallback.DialogOptions answer2) -> {
              // Any value routes the next executeNextStep call to the failure step, which puts
              // back the saved work offset.
              m_NextStep = 99;
              mainContext.m_MachController.stopCycle(); // stop machine
            });
        }
      });
  }

  public void initTouchParameters(final Main mainContext, final Corner corner) {
    // save parameters (state of object)
    m_NextStep = 0;
    // reset work offsets (zero base)
    saveWorkOffset(mainContext.m_MachController.getMachState());
    // machine starting pos
    mainContext.m_MachController.syncMachStateWithMotorPositions();
    m_StartPos = mainContext.m_MachController.m_MachState.getAxisPos();
    MachState machState = mainContext.m_MachController.getMachState();
    // probe Z axis?
    m_ProbeZ = machState.getParamBoolean(15209);
    // probe Rotation axis?
    m_ProbeRot = machState.getParamBoolean(15210);
    probeDistance = 50.0;
    toolRadius = machState.getParamDouble(15211) / 2.0;
    // In simulation the chain starts at step -1, which first moves the spindle to the simulator's
    // start position.
    if (ConnectionState.SIMULATION == mainContext.m_MachController.getConnectionState()) {
      mainContext.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(new TouchPlateSimulator(corner, machState, 3.0));
      Main.m_MainWindow.selectMainView("g-code-view");
      // position spindle for simulation of probing
      m_NextStep = -1;
    }
    // amount to move away from the plate before approaching:
    // a full tool diameter plus the edge parameter plus 5
    final double edgePadding = machState.getParamDouble(15207);
    // Example: a tool diameter of 6 gives toolRadius 3, and with padding 5 the offset is 2*3 + 5 +
    // 5 = 16.
    final double edgeOffset0 = 2*toolRadius + edgePadding + 5;
    final double edgeOffset1 = 2*toolRadius + edgePadding + 5;

    // Z axis parameters to approach/probe (always same)
    approachZ = 10.0; // amount to move toward Z before probing
    zName = "Z";
    // Every script starts in absolute mode, with feed 60 applied to the G31 moves.
    feedCommand = "G90 F 60 ";
    // x/y axes parameters
    switch (corner) {
    case BOTTOM_LEFT:
      axis0Name = "X"; 
      axis1Name = "Y";
      approachAx0 = edgeOffset0; // amount to move along X before probing
      approachAx1 = edgeOffset1; // amount to move along Y before probing
      axis0Index = 0; 
      axis1Index = 1; 
      m_RotAxisAngle = Math.toRadians(0.0); // angle along axis to generate work angle
      break;
    case BOTTOM_RIGHT:
      axis0Name = "Y"; 
      axis1Name = "X";
      approachAx0 = edgeOffset1; // amount to move along Y before probing
      approachAx1 = -edgeOffset0; // amount to move along X before probing
      axis0Index = 1; 
      axis1Index = 0; 
      m_RotAxisAngle = Math.toRadians(90.0); // angle along axis to generate work angle
      break;
    case TOP_LEFT:
      axis0Name = "Y"; 
      axis1Name = "X";
      approachAx0 = -edgeOffset1; // amount to move along Y before probing
      approachAx1 = edgeOffset0; // amount to move along X before probing
      axis0Index = 1; 
      axis1Index = 0; 
      m_RotAxisAngle = Math.toRadians(-90.0); // angle along axis to generate work angle
      break;
    case TOP_RIGHT:
      axis0Name = "X"; 
      axis1Name = "Y";
      approachAx0 = -edgeOffset0; // amount to move along X before probing
      approachAx1 = -edgeOffset1; // amount to move along Y before probing
      axis0Index = 0; 
      axis1Index = 1; 
      m_RotAxisAngle = Math.toRadians(-180.0); // angle along axis to generate work angle
      break;
    default:
      break;
    }
  
    // edge offsets used to position to the plate after probing
    m_EdgeH = machState.getParamDouble(15207);
    // Both edge offsets come from the same parameter.
    m_EdgeV = machState.getParamDouble(15207);

  }

  private void saveWorkOffset(final MachState machState) {
    int workOffsetIndex = machState.getWorkOffsetBaseIndex();
    m_SavedRotation = machState.getParamDouble(workOffsetIndex + 19);
    m_SavedOffsetX = machState.getParamDouble(workOffsetIndex + 0);
    m_SavedOffsetY = machState.getParamDouble(workOffsetIndex + 1);
    m_SavedOffsetZ = machState.getParamDouble(workOffsetIndex + 2);
    // With rotation and offsets zeroed, the absolute coordinates written into the scripts are
    // taken in the unshifted frame.
    machState.setParam(workOffsetIndex + 19, 0);
    machState.setParam(workOffsetIndex + 0, 0);
    machState.setParam(workOffsetIndex + 1, 0);
    machState.setParam(workOffsetIndex + 2, 0);
  }

  private void restoreWorkOffset(final MachState machState) {
    int workOffsetIndex = machState.getWorkOffsetBaseIndex();
    machState.setParam(workOffsetIndex + 19, m_SavedRotation);
    machState.setParam(workOffsetIndex + 0, m_SavedOffsetX);
    machState.setParam(workOffsetIndex + 1, m_SavedOffsetY);
    machState.setParam(workOffsetIndex + 2, m_SavedOffsetZ);
  }

  // probed positions
  private double[] m_ProbedZ;
  private double[] m_ProbedP0;
  private double[] m_ProbedP1;
  private double[] m_ProbedP2;

	// work offset saved before probing, restored on failure
	private double m_SavedRotation;
	private double m_SavedOffsetX;
	private double m_SavedOffsetY;
	private double m_SavedOffsetZ;

  /**
   * Process each of the commands in the probing procedure.
   */
  private void executeNextStep(final Main mainContext) {
    String command = "";
    final MachState machState = mainContext.m_MachController.getMachState();
		// In step 0 these still hold the position captured in initTouchParameters. Later steps see
		// the position refreshed in step 0.
		final double xAbs = m_StartPos[axis0Index];
		final double yAbs = m_StartPos[axis1Index];
		final double zAbs = m_StartPos[2];

    // Post-increment: this call runs the current step, and m_NextStep already points at the next
    // one. Each script's completion callback calls back in here, so steps run strictly one after
    // another. Step 5 and any value past 99 build no script, so the chain ends there.
    switch (m_NextStep++) {
    // position spindle for touch plate probing
    case -1:
    {
      double[] probeStart = mainContext.m_MachController.m_MachState.axisToLocal(mainContext.m_MachController.m_MotorController.m_Simulator.getProbeSimulator().getStartPos());
      command += "G90 G0 Z 80.0\n";
      command += "G0X " + probeStart[0] + "Y " + probeStart[1] + "\n";
      command += "G0 Z " + probeStart[2] + "\n";
      break;
    }

    // capture machine axes and capture Z for the height of the touch plate
    case 0: // Z
      mainContext.m_MachController.syncMachStateWithMotorPositions();
      m_StartPos = mainContext.m_MachController.m_MachState.getAxisPos();
      double probeZAbs = m_StartPos[2];

      // probe Z?
      if (!m_ProbeZ) {
        // NOP is not empty, so a script still runs and its callback moves on to the next step. An
        // empty command would end the chain instead.
        command = NOP; break;
      }

      command += feedCommand + "\n";
      // Probes downward by approachZ, then rapids back to the starting height.
      command += "G31 " + zName + (probeZAbs - approachZ) + "\n";
      command += "G0 " + zName + probeZAbs + "\n";
      m_Capture = Capture.PZ;
      break;

    case 1: // X or Y
      command += feedCommand + "\n";
      command += "G0 " + axis0Name + (xAbs - approachAx0) + "\n";
      command += "G0 " + axis0Name + (xAbs - approachAx0) + "\n";
      command += "G0 " + zName + (zAbs - approachZ) + "\n";
      command += "G31 " + axis0Name + xAbs + "\n";
      command += "G0 " + axis0Name + (xAbs - approachAx0) + "\n";
      command += "G0 " + zName + zAbs + "\n";
      command += "G0 " + axis0Name + xAbs + "\n";
      m_Capture = Capture.P0;
      break;

    case 2:  // Y or X
      command += feedCommand + "\n";
      command += "G0 " + axis1Name + (yAbs - approachAx1) + "\n";
      command += "G0 " + zName + (zAbs - approachZ) + "\n";
      command += "G31 " + axis1Name + yAbs + "\n";
      command += "G0 " + axis1Name + (yAbs - approachAx1) + "\n";
      command += "G0 " + zName + zAbs + "\n";
      command += "G0 " + axis1Name + yAbs + "\n";
      m_Capture = Capture.P1;
      break;

    case 3: // far Y or X
      // probe rotation?
      if (!m_ProbeRot) {
        command = NOP; break;
      }

      command += feedCommand + "\n";
      // Goes past the start by twice the approach (16 → 32) to touch the same edge a second time.
      // P1 and P2 then give the edge direction.
      command += "G0 " + axis0Name + (xAbs + 2*approachAx0) + "\n";
      command += "G0 " + axis1Name + (yAbs - approachAx1) + "\n";
      command += "G0 " + zName + (zAbs - approachZ) + "\n";
      command += "G31 " + axis1Name + yAbs + "\n";
      command += "G0 " + axis1Name + (yAbs - approachAx1) + "\n";
      command += "G0 " + zName + zAbs + "\n";
      command += "G0 " + axis1Name + yAbs + "\n";
      m_Capture = Capture.P2;
      break;

    case 4:  //new work origin and rotation pending
      // calculate angle and x/y offset
      double uxAbs2, uyAbs2;
      // Without rotation probing, the vector equals the corner's own angle, so the rotation works
      // out to zero. For example, at 90°: dotUX = cos²+sin² = 1 and dotUY = 0, so atan2 gives 0.
      if (m_ProbeRot) { // use XY probe data to calculate vector
        uxAbs2 = m_ProbedP2[0] - m_ProbedP1[0];
        uyAbs2 = m_ProbedP2[1] - m_ProbedP1[1];
      } else { // use rotation of template
        uxAbs2 = Math.cos(m_RotAxisAngle);
        uyAbs2 = Math.sin(m_RotAxisAngle);
      }

      // If P2 equals P1 the length is zero, and the components become NaN.
      double lenInv = 1.0 / Math.sqrt(uxAbs2*uxAbs2 + uyAbs2*uyAbs2);
      uxAbs2 *= lenInv;
      uyAbs2 *= lenInv;
      // vector with current rotation removed (from work origin touch)
      double dotUX = uxAbs2*Math.cos(m_RotAxisAngle) + uyAbs2*Math.sin(m_RotAxisAngle);
      double dotUY = -uxAbs2*Math.sin(m_RotAxisAngle) + uyAbs2*Math.cos(m_RotAxisAngle);
      m_NewRotation = Math.atan2(dotUY, dotUX);
      System.out.printf("angle is %1.1f\n", Math.toDegrees(m_NewRotation));

      // line parameterization point/vector:
      double edgeOffsetV = m_EdgeV + toolRadius;
      double edgeOffsetH = m_EdgeH + toolRadius;
      // The edge direction rotated by +90°.
      double[] lineACentVec = new double[] { -uyAbs2, uxAbs2 };
      double[] lineADirVec = new double[] { uxAbs2, uyAbs2 };
      double[] lineAPoint = new double[] { 
          m_ProbedP0[0] + edgeOffsetH*lineADirVec[0], 
          m_ProbedP0[1] + edgeOffsetH*lineADirVec[1] };

      double[] lineBPoint = new double[] { 
          m_ProbedP1[0] + edgeOffsetV*lineACentVec[0], 
          m_ProbedP1[1] + edgeOffsetV*lineACentVec[1] };

      // move to the intersection of both offset edge lines
      double[] closePoint = new double[2];
      // closePoint is used only when an intersection is reported. The move ends at the point that
      // step 5 turns into X0 Y0.
      if (VecMath.lineLineIntersection(closePoint, lineBPoint, lineADirVec, lineAPoint, lineACentVec)) {
        command += "G0 X" + closePoint[0] + " Y" + closePoint[1] + "\n";
      } else {
        System.err.println("BUG in touch probe script generation");
      }
      break;
    case 5: // new work origin and rotation
      int workOffsetIndex = machState.getWorkOffsetBaseIndex();
      // The rotation is stored before the X/Y offsets are taken from the current position.
      machState.setParam(workOffsetIndex + 19, m_NewRotation);

      mainContext.m_MachController.syncMachStateWithMotorPositions();
      machState.setWorkOffsetFromLocal(0, 0.0);
      machState.setWorkOffsetFromLocal(1, 0.0);
      // Z gets back its saved offset when it was not probed.
      if (m_ProbeZ) { // don't reset Z if it wasn't probed
        machState.setWorkOffsetFromLocal(2,
            zAbs - mainContext.m_MachController.m_MachState.axisToLocal(m_ProbedZ)[2] +
            machState.getParamDouble(15208));
      } else
        machState.setParam(workOffsetIndex + 2, m_SavedOffsetZ);

			// inform user
      UWKit.closeDialog();
			UWKit.showInformationDialog("Touch Plate Probing", 
					"Probing succesful!<br><br>" +
					"Offsets set accordingly.",
					"OK", null, null,
					(DialogCallback.DialogOptions answer) -> {
		      mainContext.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null);
					Main.m_MainWindow.selectMainView("work-offsets-view");
					});
      break;
    case 99: // failure
      // restore work offset
      restoreWorkOffset(mainContext.m_MachController.getMachState());

			// inform user
      UWKit.closeDialog();
			UWKit.showInformationDialog("Touch Plate Probing", 
					"Probing failed!<br><br>" +
					"Offsets not set/affected.",
					"OK", null, null,
					(DialogCallback.DialogOptions answer) -> {
		      mainContext.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null);
					Main.m_MainWindow.selectMainView("work-offsets-view");
					});
      break;
    default:
      break;
    }

    // execute probing script?
    if (!command.isEmpty()) {
      // inject 'M2' completion code at end of program
      String script = command + "M2\n";

      System.out.println("script, step " + (m_NextStep-1));
      System.out.println(script);

			// execute the command and wait for results
			boolean isSoftLimits = machState.getParamBoolean(15133);
			mainContext.m_ToolpathDisplayPanel.clearAllToolpaths();
			// The soft limit flag is read before the script runs and written back when it
			// completes, whatever the outcome.
			Main.m_MainWindow.execute(script, ex -> {
	      mainContext.m_ToolpathDisplayPanel.clearAllToolpaths();
	      mainContext.m_MachController.getMachState().setParam(15133, isSoftLimits); // restore soft limit flag
	      if (ex == null) {
	        double[] probedPos = mainContext.m_MachController.getProbedPosition();

	        if (probedPos == null && m_Capture != null) {
	          System.err.println("Probing script failed!");
	        }

	        // record probe data
	        if (m_Capture != null) {
	          if (probedPos == null) {
	            System.err.println("Probing script failed!");
	            m_NextStep = 99; // no touch: fail, restore previous work offset
	          } else { // place in location for later analysis
	            switch (m_Capture) {
	            case PZ: m_ProbedZ = probedPos; break;
	            case P0: m_ProbedP0 = probedPos; break;
	            case P1: m_ProbedP1 = probedPos; break;
	            case P2: m_ProbedP2 = probedPos; break;
	            default: break;
	            }
	          }
	        }
	        // Cleared after every script, so a skipped (NOP) step never overwrites stored probe
	        // data.
	        m_Capture = null;
	      } else {
	        // fail: restore previous work offset
	        m_NextStep = 99;
	      }
	      // continue processing on the EDT (push further execution onto event queue)
	      UWKit.scheduleInEDT(() -> { executeNextStep(mainContext); });
			});
    }
  }
}
