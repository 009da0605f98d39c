/*
 * Shows Amazon S3 to a Swing tree as a read-only file system, fetching its data through the
 * Context's sender. Each bucket is a root, shown as an S3File with an empty key, and listing an
 * S3File returns the objects under its bucket and key. Creating files, folders or roots is not
 * supported. I/O failures are rethrown as the unchecked S3FileSystemException, since these
 * overrides can't throw IOException.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin.Bucket;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin.S3File;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin.S3FileSystemException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

public class S3FileSystemView extends FileSystemView
{
	private Context	_context = null;
	public S3FileSystemView(Context context)
	{
		_context = context;
	}

	@Override
	public File createFileObject(File dir, String filename)
	{
		// The view is read-only, so each create method throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public File createFileObject(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException
	{
		throw new UnsupportedOperationException();
	}	
	
	
	@Override
	protected File createFileSystemRoot(File f)
	{			
		throw new UnsupportedOperationException();			
	}

	@Override
	public File getChild(File parent, String fileName)
	{			
		return new File(parent, fileName);
	}	

	@Override
	/**
	 * We can directly return the root directory. 
	 */
	public File getDefaultDirectory()
	{
		return getHomeDirectory();
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding)
	{
		// Only S3File directories can be listed; null or local files give an empty array.
		if(dir==null || !(dir instanceof S3File) ){ return new File[0]; }
		
		S3File s3file = (S3File)dir;
		
		try 
		{
			List<S3File> list = _context.getSender().listObjects(s3file.getBucketName(), s3file.getKeyName());
			S3File[] ret = new S3File[list.size()];
			return list.toArray(ret);
		} 
		catch (IOException e) 
		{
			throw new S3FileSystemException(e);
		}
	}

	@Override
	public File getHomeDirectory()
	{		
		// A plain local "/" is returned, so getFiles lists nothing for it.
		return new File("/");		
	}

	@Override
	public File getParentDirectory(File f)
	{			
		return null;
	}

	/**
	 * Builds one root per bucket, marked as a bucket and not a file and carrying the bucket's
	 * creation date. No buckets gives an empty array.
	 */
	@Override
	public File[] getRoots()
	{
		try 
		{
			// every bucket is shown as a top-level directory
			List<Bucket> buckets = _context.getSender().buckets();
			S3File[] ret = new S3File[buckets.size()];
			int i = 0;
			for(Bucket b: buckets)
			{
				ret[i] = new S3File(b.getName(), "");
				ret[i].setFile(false);
				ret[i].setBucket(true);
				ret[i].setBucketCreateDate(b.getCreateDate());
				i++;
			}
			return ret;
		} 
		catch (IOException e) 
		{
			throw new S3FileSystemException(e);
		}
	}

	@Override	
	public String getSystemDisplayName(File f)
	{
		String name = null;
		if (f != null) 
		{
			name = f.getName();
		}
		return name;
	}

	@Override
	public boolean isFileSystem(File f)
	{			
		return false;
	}

	/**
	 * Compares the path with the local machine's roots, so an S3File is a root here only if its
	 * absolute path matches one of them.
	 */
	@Override
	public boolean isFileSystemRoot(File dir)
	{
		File[] roots = File.listRoots();
		if (roots == null || dir == null) 
		{
			return false;
		}
		String filename = dir.getAbsolutePath();
		for (int i = 0; i < roots.length; i++) 
		{
			if (roots[i].getAbsolutePath().equals(filename)) 
			{
				return true;
			}
		}
		return false;
	}	

	@Override
	public boolean isFloppyDrive(File dir)
	{			
		return false;
	}

	@Override
	public boolean isHiddenFile(File f)
	{			
		return f.isHidden();
	}

	@Override
	public boolean isParent(File folder, File file)
	{
		File parent = file.getParentFile();
		if (parent == null) 
		{
			return false;
		}
		return folder.equals(parent);			
	}

}
