/*
 * Registers three admin commands, each named "transaction", under the list, show and recover
 * command groups of FlowAdminInterface; nothing is registered until init runs. Each command looks
 * up FlowEngine's RecoveryManager when it is called and treats a missing manager as a manager with
 * no transactions. list prints each id with a status, show prints the stored text of one
 * transaction, and recover runs its recovery action by hand and reports the outcome. All three
 * return null from getRequiredRole.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryAction;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * list / show / recover transaction: the transactions the RecoveryManager keeps for recovery.
 */
public class TransactionCommand {
	/**
	 * Message catalogue shared by the three commands for their help texts and error messages.
	 */
	private static CommandInfo mf = CommandInfo.getInstance();

	public static void init()
	{
		FlowAdminInterface.getListCommand().addCommand(new ListTransaction());
		FlowAdminInterface.getShowCommand().addCommand(new ShowTransaction());
		FlowAdminInterface.getRecoverCommand().addCommand(new RecoverTransaction());
	}

	private static class ListTransaction extends ListItem implements ServerCommand {
		public ListTransaction()
		{
			super("transaction");
			setHelp(mf.getMessage(CommandInfo.HELP_LIST_TRANSACTION));
		}
		public String getRequiredRole()
		{
			return null;
		}
		/**
		 * The session form ignores the session and calls the session-less run, so both callers get
		 * the same result.
		 */
		public CommandResponse run(FlowSession session, String cmd, String[] args)
			throws EngineException, CommandException
		{
			return run(cmd, args);
		}
		public Item[] list(String[] args)
			throws CommandException
		{
			RecoveryManager rm = FlowEngine.getRecoveryManager();
			List<Item> list = new ArrayList<Item>();
			if (rm != null) {
				// The status comes only from contains: true gives "RetryWaiting" and false gives
				// "Error". Without a manager the list is empty.
				for (String tid : rm.getTransactionIds()) {
					Item item = new Item(tid);
					item.add(rm.contains(tid) ? "RetryWaiting" : "Error");
					list.add(item);
				}
			}
			return list.toArray(new Item[list.size()]);
		}
	}

	private static class ShowTransaction extends Command implements ServerCommand {
		public ShowTransaction()
		{
			super("transaction");
			setHelp(mf.getMessage(CommandInfo.HELP_SHOW_TRANSACTION));
			setUsage("show transaction TRANSACTION-ID");
		}
		public String getRequiredRole()
		{
			return null;
		}
		public CommandResponse run(FlowSession session, String cmd, String[] args)
			throws EngineException, CommandException
		{
			return run(cmd, args);
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			// Exactly one argument, the transaction id, is allowed; anything else returns the
			// usage text as a failed response.
			if (args.length != 1) {
				return new CommandResponse(getUsage(), false);
			}
			RecoveryManager rm = FlowEngine.getRecoveryManager();
			// A missing manager and an unknown id both lead to the same not-found message.
			String str = rm == null ? null : rm.getTransactionStr(args[0]);
			if (str == null) {
				return new CommandResponse(mf.getMessage(CommandInfo.TRANSACTION_NOT_FOUND, args[0]), false);
			}
			return new CommandResponse(str);
		}
	}

	private static class RecoverTransaction extends Command implements ServerCommand {
		public RecoverTransaction()
		{
			super("transaction");
			setHelp(mf.getMessage(CommandInfo.HELP_RECOVER_TRANSACTION));
			setUsage("recover transaction TRANSACTION-ID");
		}
		public String getRequiredRole()
		{
			return null;
		}
		public CommandResponse run(FlowSession session, String cmd, String[] args)
			throws EngineException, CommandException
		{
			return run(cmd, args);
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			if (args.length != 1) {
				return new CommandResponse(getUsage(), false);
			}
			RecoveryManager rm = FlowEngine.getRecoveryManager();
			RecoveryAction action;
			try {
				// A null action, whether because there is no manager or because manualExecute
				// returned null, is reported below as not found. An IOException is returned as a
				// failed response carrying the exception text.
				action = rm == null ? null : rm.manualExecute(args[0]);
			} catch (IOException e) {
				return new CommandResponse(e.toString(), false);
			}
			if (action == null) {
				return new CommandResponse(mf.getMessage(CommandInfo.TRANSACTION_NOT_FOUND, args[0]), false);
			}
			// manualExecute leaves the id waiting or its error file in place when the action failed.
			String str = rm.getTransactionStr(args[0]);
			// A null str means the id is gone, which counts as success: the action's detail is
			// returned with "Status: Recovered" appended. Otherwise the transaction's remaining
			// text is returned as a failed response.
			return new CommandResponse(str == null ? action.getDetail() + "Status: Recovered\n" : str, str == null);
		}
	}
}
