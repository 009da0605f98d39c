/*
 * Scans a build's class folder to generate component, function and connection definition files,
 * then merges them into the destination folder. main lists every top-level class file and loads
 * each one without initializing it. Concrete Component and Function classes with public
 * no-argument constructors go to ComponentDefine and FunctionDefine, and each component also gets
 * a placeholder icon. ConnectionEntry classes with a static String TYPE are paired with their
 * sibling Connection class and written together to one connections.xcn. When two classes claim the
 * same name, the later class wins and the earlier definition file is deleted. Everything is
 * written to the work folder before MergeDefine combines it.
 */
package com.pelvonia.asteria.flowengine2.tool;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

/**
 * ビルドしたクラスのフォルダを走査し、コンポーネント・機能・接続の定義ファイルを作ります。
 * <p>コンポーネントは ComponentDefine、機能は FunctionDefine で定義を書き出し、接続は
 * XXXConnectionEntry (TYPE 定数を持つ) と XXXConnection の組を、エントリの値とともに xcn に書き出して、
 * 最後に MergeDefine で言語別の ComponentDefine.xconf などにまとめます。
 * クラスからわからないデザイナーの要素 (Listener など) は、このクラスのパッケージの designer
 * フォルダの *.xsc / *.xmf / *.xcn から名前ごとに加えます。</p>
 */
public class ScanDefine
{
	/**
	 * 定義ファイルを作ります。
	 * @param args クラスフォルダ、作業フォルダ、出力フォルダ、fbc/mfc のファイル名、[言語...]
	 */
	public static void main(String[] args) throws IOException, ProcessorException, ReflectiveOperationException
	{
		// With fewer than four arguments, it prints usage and returns before any folder is
		// created.
		if( args.length<4 )
		{
			System.err.println("usage: java " + ScanDefine.class.getName() + " CLASSDIR WORKDIR DESTDIR FILENAME [LANG...]");
			return;
		}
		File classes = new File(args[0]);
		File work = new File(args[1]);
		File dest = new File(args[2]);
		// Arguments after the fourth are languages, and with none only "en" is used. In that case
		// the copy length is zero, so arraycopy copies nothing from index 4.
		String[] langs = args.length>4 ? new String[args.length-4] : new String[]{"en"};
		System.arraycopy(args, 4, langs, 0, args.length>4 ? langs.length : 0);
		work.mkdirs();
		dest.mkdirs();
		File icons = new File(dest, "icons");
		icons.mkdirs();
		// some components make their loggers when their class loads
		try
		{
			// A logger setup failure is only printed, and the scan goes on.
			Logger.initialize("ScanDefine");
			Logger.initializeDefaultSetting();
		}
		catch(LogException e)
		{
			e.printStackTrace();
		}

		// the designer's elements that the classes cannot tell, shipped beside this class, and the
		// icons its plugins switch a component to (blank placeholders as the components' own)
		File designer = new File(classes, ScanDefine.class.getPackage().getName().replace('.', '/') + "/designer");
		// The designer folder lies inside the class folder at this class's package path plus
		// "designer".
		DefineBase.readDesignerDefines(designer);
		File[] shipped = new File(designer, "icons").listFiles();
		// A missing icons folder gives null, so the loop does not run. An icon file of the same
		// name is overwritten.
		for( int i = 0; shipped!=null && i<shipped.length; ++i )
		{
			Files.copy(shipped[i].toPath(), new File(icons, shipped[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		List<String> names = new ArrayList<String>();
		listClasses(classes, "", names);
		// Sorting fixes the processing order, and that order decides which class wins a name clash
		// in replaces and in the connections map.
		Collections.sort(names);

		int nComponent = 0, nFunction = 0, nSkip = 0;
		Map<String, File> defined = new HashMap<String, File>();
		Map<String, Class<?>[]> connections = new LinkedHashMap<String, Class<?>[]>();
		for( String name : names )
		{
			try
			{
				// Passing false stops static initializers from running at load time; they run only
				// when a constructor is called below.
				Class<?> clazz = Class.forName(name, false, ScanDefine.class.getClassLoader());
				if( !isConcrete(clazz) ) continue;
				if( Component.class.isAssignableFrom(clazz) && hasDefaultConstructor(clazz) )
				{
					File file = new File(work, name + ".xsc");
					ComponentDefine.execute(name, file, "utf-8", langs);
					// The icon is named after the simple class name, so com.x.FooComponent gives
					// FooComponent.png.
					ImageIO.write(placeholder(), "png", new File(icons, name.substring(name.lastIndexOf('.') + 1) + ".png"));
					nComponent++;
					// An instance is created to get the component name. If an earlier class had
					// the same name, the count goes back down so each name counts once.
					if( replaces(defined, "Component:" + ((Component)clazz.getConstructor().newInstance()).getComponentName(), file) ) nComponent--;
				}
				else if( Function.class.isAssignableFrom(clazz) && hasDefaultConstructor(clazz) )
				{
					File file = new File(work, name + ".xmf");
					FunctionDefine.execute(name, file, "utf-8", langs);
					nFunction++;
					if( replaces(defined, "Function:" + ((Function)clazz.getConstructor().newInstance()).getFunctionName(), file) ) nFunction--;
				}
				else if( ConnectionEntry.class.isAssignableFrom(clazz) && name.endsWith("ConnectionEntry")
						&& typeName(clazz)!=null )
				{
					// XXXConnectionEntry の接続は同じパッケージの XXXConnection
					Class<?> conn = findClass(name.substring(0, name.length() - "Entry".length()));
					// The connection class name drops "Entry", so FooConnectionEntry pairs with
					// FooConnection in the same package. Without a concrete Connection of that
					// name, the entry is ignored.
					if( conn!=null && isConcrete(conn) && Connection.class.isAssignableFrom(conn) )
					{
						// as the engine registers them: a later type of the same name replaces the earlier
						connections.remove(typeName(clazz));
						// Removing the key first moves a type registered again to the end of the
						// insertion order, instead of keeping its old position.
						connections.put(typeName(clazz), new Class<?>[]{ conn, clazz });
					}
				}
			}
			catch(Throwable t)
			{
				// Any Throwable, including linkage errors from missing dependencies, skips only
				// this class and is counted.
				nSkip++;
				System.err.println("ScanDefine: skipped " + name + ": " + t);
			}
		}
		// No connections.xcn is written when no pair was found.
		if( !connections.isEmpty() )
		{
			writeConnections(connections.values(), new File(work, "connections.xcn"), langs);
		}
		MergeDefine.execute(work, dest, args[3], "utf-8");
		System.out.println("ScanDefine: " + nComponent + " components, " + nFunction + " functions, "
				+ connections.size() + " connections, " + nSkip + " skipped");
	}

	/**
	 * One class per name, as the engine keeps it (ObjectManager.register: a later class of a name
	 * replaces the earlier one), where the designer would refuse the second: the earlier
	 * definition file of the name is deleted. Returns whether there was one.
	 */
	private static boolean replaces(Map<String, File> defined, String key, File file)
	{
		// put returns the file stored before under the same key, and that is the file deleted.
		File old = defined.put(key, file);
		if( old==null ) return false;
		old.delete();
		System.out.println("ScanDefine: " + key + " defined by " + file.getName() + ", not " + old.getName());
		return true;
	}

	private static void listClasses(File dir, String pkg, List<String> names)
	{
		File[] files = dir.listFiles();
		if( files==null ) return;
		for( File f : files )
		{
			String n = f.getName();
			if( f.isDirectory() )
			{
				// Each subfolder adds to the package prefix, so com/x/Foo.class becomes com.x.Foo.
				listClasses(f, pkg + n + ".", names);
			}
			else if( n.endsWith(".class") && n.indexOf('$')==-1 )
			{
				names.add(pkg + n.substring(0, n.length() - ".class".length()));
			}
		}
	}

	/** コンポーネントのアイコンの代わり: 枠だけの 32x32 の画像 */
	private static BufferedImage placeholder()
	{
		// Draws a white 32x32 square with a gray one-pixel border; drawing the border to 31 keeps
		// it inside the image.
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 32, 32);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, 31, 31);
		g.dispose();
		return image;
	}

	/** public で抽象でないクラスかどうか */
	private static boolean isConcrete(Class<?> clazz)
	{
		int m = clazz.getModifiers();
		// Interfaces are excluded by their own check in addition to the abstract test.
		return Modifier.isPublic(m) && !Modifier.isAbstract(m) && !clazz.isInterface();
	}

	private static boolean hasDefaultConstructor(Class<?> clazz)
	{
		try
		{
			clazz.getConstructor();
			return true;
		}
		catch(NoSuchMethodException e)
		{
			return false;
		}
	}

	private static Class<?> findClass(String name)
	{
		try
		{
			return Class.forName(name, false, ScanDefine.class.getClassLoader());
		}
		catch(ClassNotFoundException e)
		{
			return null;
		}
	}

	/** 接続エントリの TYPE 定数 */
	private static String typeName(Class<?> entry)
	{
		try
		{
			// getDeclaredField sees only a TYPE declared on this class itself, not an inherited
			// one. A field that is not static or not a String gives null, just like a missing one.
			Field f = entry.getDeclaredField("TYPE");
			if( Modifier.isStatic(f.getModifiers()) && f.getType()==String.class )
			{
				f.setAccessible(true);
				return (String)f.get(null);
			}
		}
		catch(ReflectiveOperationException e)
		{
		}
		return null;
	}

	private static void writeConnections(Collection<Class<?>[]> list, File file, String[] langs) throws IOException, ReflectiveOperationException
	{
		ConnectionDefine define = new ConnectionDefine();
		Element root = define.getDocument().createElement(ConnectionDefine.E_CONNECTION_DEFINE);
		define.getDocument().appendChild(root);
		// Each language gets its own xcn element that repeats every connection pair in map order.
		for( String lang : langs )
		{
			Element xcn = define.getDocument().createElement(ConnectionDefine.E_XCN);
			xcn.setAttribute(A_LANG, lang);
			root.appendChild(xcn);
			for( Class<?>[] pair : list )
			{
				// pair[0] is the Connection class and pair[1] the entry class, in the order main
				// stored them.
				xcn.appendChild(define.createConnection(typeName(pair[1]), pair[0], pair[1]));
			}
		}
		DefineBase.writeDocument(define.getDocument(), file, "utf-8");
	}

	private static final String A_LANG = "lang";
}
