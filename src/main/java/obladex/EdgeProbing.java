package obladex;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;

import brivatro.simulator.probe.EdgeProbingSimulator;

public class EdgeProbing
{
	private boolean						m_CancelProbing;
//=============================================================================	
public void runWorkOffsetProbeScript(Main root,int axis, int dir, double step)
	{
		
		boolean softlim=root.m_MachController.getMachState().getParamBoolean(15133);
		String script="";
		if ( ConnectionState.SIMULATION==root.m_MachController.getConnectionState() )
		{
			EdgeProbingSimulator ps=new EdgeProbingSimulator(axis, dir, step);
			root.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(ps);
			
			Main.m_MainWindow.selectMainView("g-code-view");
			
			double[] loc=root.m_MachController.m_MachState.axisToLocal(root.m_MachController.m_MotorController.m_Simulator.getProbeSimulator().getStartPos());
			script=script+"G90 G0 Z 80.0\n";
			script=script+"G0X "+loc[0]+"Y "+loc[1]+"\n";
			script=script+"G0 Z "+loc[2]+"\n";
		}
		
		script=script+"G91 F60 ";
		// G31 probes 12.5 toward dir, then G0 moves 12.5 back in incremental mode, so the net move
		// is zero. For example, with dir<0 on X: G31, then G0 X12.5.
		script=script+"G31 "+(Interpreter.getAxisLetter(axis))+(dir<0?"-":"")+"12.5 \n"; //probe towards the edge, then move back
		script=script+"G0 "+(Interpreter.getAxisLetter(axis))+(dir>0?"-":"")+"12.5";
		System.out.println("script, step ");
		System.out.println(script);
		
		Main.m_MainWindow.execute(script, (t) -> 
		{
			// The value saved before the script is written back whatever the outcome.
			root.m_MachController.getMachState().setParam(15133, (softlim)); //RESTORE
			
			root.m_ToolpathDisplayPanel.clearAllToolpaths();
			boolean aborted=m_CancelProbing;
			UWKit.closeDialog();
			// An execution error or a user cancel leaves the work offsets unchanged.
			if ( t!=null || aborted)
			{
				UWKit.showInformationDialog ( "Probing Complete", "Probing failed!<br><br>Offsets not set/affected.", "OK", null, null, (answer) -> 
				{
					root.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null); //Clear Simulation
					Main.m_MainWindow.selectMainView("work-offsets-view");
				});
			}
			else
			{
			   UWKit.showInformationDialog ( "Probing Complete", "Probing succesful!<br><br>Offsets set accordingly.", "OK", null, null, (answer) -> 
					   {
						   	root.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null); //Clear Simulation
						   	Main.m_MainWindow.selectMainView("work-offsets-view");

					   });
				// Sync runs before the parameter read so the read sees current motor positions.
				root.m_MachController.syncMachStateWithMotorPositions();
				MachState ms=root.m_MachController.getMachState();
				// Offset change is the probed parameter minus step. For example, a reading of 3.2
				// with step 2.0 gives 1.2, which is added to the active work offset.
				double detected=ms.getParamDouble(2000+axis)-step; //get the probing difference
				System.out.println("PROBED VALUE  "+ms.getParamDouble(2000+axis));
				
			
				// shift the current work offset by the probed difference
				int pid=MachState.getWorkOffsetBaseIndex(ms.getParamInt(5220));
				ms.setParam(pid+axis,root.m_MachController.getMachState().getParamDouble(pid+axis)+detected);
				

			}
		});
		
	}

	public void startProbing(Main root,int axis, int dir, double step)
	{
		// Reset so a cancel from an earlier run cannot mark this one failed.
		m_CancelProbing=false;
		UWKit.showConfirmDialog ( "Probing", "Confirm Probing?<br><br>Pressing 'Yes' will start the probing.", "Yes", null, "Cancel", (answer) -> {
			UWKit.closeDialog();
			if ( answer == DialogCallback.DialogOptions.YES )
			{
				UWKit.showInformationDialog ( "Probing in progress", "Probing in progress.<br><br>Press Cancel to STOP", null, null, "Cancel", (answer2) -> 
				{
					root.m_MachController.stopCycle();
					m_CancelProbing=true;
				});
				runWorkOffsetProbeScript( root,axis, dir, step);
				
			}	

		});
	
	}
	
}
