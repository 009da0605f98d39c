/*
 * Ant task that merges certificates from a JKS source keystore into a destination keystore managed
 * by KeyStoreManager. Each certificate gets a newly generated UUID alias. The task then renames
 * the old destination file to a timestamped backup and writes the merged store to the original
 * path. The destination must already exist, because it is opened for reading first. Every checked
 * failure becomes a BuildException with the same message prefix. main runs the task outside Ant
 * with fixed relative paths.
 */
package com.pelvonia.asteria.pki.anttask;

import com.pelvonia.asteria.pki.KeyStoreManager;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.util.uuid.UUID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ImportCACerts extends Task
{
	private File _srcFile = null;
	private String _srcPassword = null;
	private File _destFile = null;
	private String _destPassword = null;

	public void setSrcFile( File f ) { _srcFile = f; }
	public void setSrcPassword( String password ) { _srcPassword = password; }
	public void setDestFile( File f ) { _destFile = f; }
	public void setDestPassword( String password ) { _destPassword = password; }

	public void execute() throws BuildException
	{
System.out.println( "0" );
		// The passwords are not checked here. A null source password fails later at toCharArray
		// with an uncaught NullPointerException.
		if ( _srcFile == null || _destFile == null )
		{
			throw new BuildException( "Attribute not found" );
		}

		try
		{
			FileInputStream dest = new FileInputStream( _destFile );
			// The destination is loaded first so that every certificate from the source is added
			// to its existing entries.
			KeyStoreManager ksm = new KeyStoreManager( dest, _destPassword );

			dest.close();
System.out.println( "a" );
			FileInputStream src = new FileInputStream( _srcFile );
			KeyStore ks = KeyStore.getInstance( "JKS" );

			ks.load( src, _srcPassword.toCharArray() );
			src.close();

System.out.println( "b" );
			Enumeration<String> e = ks.aliases();
			while( e.hasMoreElements() )
			{
				String alias = e.nextElement();
				// getCertificate returns the trusted certificate, or the first certificate of a
				// key entry's chain. Source alias names are not kept.
				ksm.setCertificate( ks.getCertificate( alias ), new UUID().toString() );
			}

			// keep the previous store as a timestamped backup
			SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd-HHmmss" );
			// The backup name appends the current date and time, to the second, to the absolute
			// path.
			_destFile.renameTo(
				new File( _destFile.getAbsolutePath() + "." + format.format( new Date() ) )
			);
			// The merged store is written only after the rename, so the backup keeps the contents
			// from before the import.
			FileOutputStream osDest = new FileOutputStream( _destFile );
			ksm.store( osDest, _destPassword );
			osDest.close();
		}
		catch ( FileNotFoundException e )
		{
			throw new BuildException( "failed to import CA: " + e.getMessage(), e );
		}
		catch ( PKIException e )
		{
			throw new BuildException( "failed to import CA: " + e.getMessage(), e );
		}
		catch ( IOException e )
		{
			throw new BuildException( "failed to import CA: " + e.getMessage(), e );
		}
		catch ( KeyStoreException e )
		{
			throw new BuildException( "failed to import CA: " + e.getMessage(), e );
		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new BuildException( "failed to import CA: " + e.getMessage(), e );
		}
		catch ( CertificateException e )
		{
			throw new BuildException( "failed to import CA: " + e.getMessage(), e );
		}

		// Reached only on success, since every caught exception is rethrown.
		log( "Imported CA certs to " + _destFile.getAbsolutePath() );
	}

	public static void main(String[] args)
	{
		ImportCACerts task = new ImportCACerts();
		
		task.setSrcFile(new File("cacerts"));
		task.setSrcPassword("changeit");
		task.setDestFile(new File("partner_client_ca.store"));
		task.setDestPassword("no-password");
		
		task.execute();
	}
}
