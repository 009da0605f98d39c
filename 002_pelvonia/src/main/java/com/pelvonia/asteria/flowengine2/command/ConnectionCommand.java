/*
 * Adds two admin commands for the engine's connection pool to the shared clear and list commands,
 * so init() must run first. "clear connection-pool" empties the pool through the connection
 * manager. "list connection-pool" takes a dump of the pool and keeps system entries plus those
 * owned by the user in args[0]. It turns each kept entry into a row of kind, type, name, use count
 * and last-used time, then sorts the rows.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.ArgumentCountException;
import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.connection.ConnectionPool;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ConnectionCommand {
	private static CommandInfo mf = CommandInfo.getInstance();

	public static void init()
	{
		FlowAdminInterface.getClearCommand().addCommand(new ClearConnection());
		FlowAdminInterface.getListCommand().addCommand(new ListConnection());
	}
	private static class ClearConnection extends Command implements ServerCommand {
		public ClearConnection()
		{
			super("connection-pool");
			setHelp(mf.getMessage(22));
		}
		public String getRequiredRole()
		{
			return null;
		}
		public CommandResponse run(FlowSession session, String cmd, String[] args)
			throws CommandException
		{
			return run(cmd, args);
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			if (args.length != 0) {
				throw new ArgumentCountException(args);
			}
			FlowEngine.getConnectionManager().clearPool();
			return new CommandResponse();
		}
	}
	private static class ListConnection extends ListItem {
		public ListConnection()
		{
			super("connection-pool");
			setHelp(mf.getMessage(56));
		}
		public Item[] list(String[] args)
			throws CommandException
		{
			ConnectionPool.PoolItem[] items = FlowEngine.getConnectionManager().dumpPool(true);
			String user = args[0];
			ArrayList<Item> list = new ArrayList<Item>();
			// A new formatter for each call, because SimpleDateFormat is not thread-safe; the
			// pattern has no zone, so times show in the server's default zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			for (int i = 0; i < items.length; i++) {
				// Entries with no owner count as system entries and are always kept; an owned
				// entry is kept only when its owner equals args[0], so entries of "u1" are hidden
				// when args[0] is "u2".
				if (items[i].getOwner() != null && !items[i].getOwner().equals(user)) {
					continue;	// skip.
				}
				String kind = items[i].getOwner() == null ? "system" : "user";
				String type = items[i].getType();
				// Ten is the length of "Connection", so a type "FooConnection" is shown as "Foo";
				// other type names are left unchanged.
				if (type.endsWith("Connection")) {
					type = type.substring(0, type.length() - 10);
				}
				Item item = new Item(kind);
				item.add(type);
				item.add(items[i].getName());
				item.add(items[i].getUseCount());
				item.add(df.format(items[i].getLastUsed()));
				list.add(item);
			}
			// Rows are ordered by getItem columns 0, 1 and 2 and then 4, so equal rows are grouped
			// by kind and type first; column 3 is not part of the order.
			Collections.sort(list, new Comparator<Item>() {
				public int compare(Item item1, Item item2)
				{
					int ret = item1.getItem(0).compareTo(item2.getItem(0));
					if (ret != 0) return ret;
					ret = item1.getItem(1).compareTo(item2.getItem(1));
					if (ret != 0) return ret;
					ret = item1.getItem(2).compareTo(item2.getItem(2));
					if (ret != 0) return ret;
					return item1.getItem(4).compareTo(item2.getItem(4));
				}
			});
			Item[] ret = new Item[list.size()];
			return list.toArray(ret);
		}

	}
}
