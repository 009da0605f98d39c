package com.pelvonia.asteria.version;

import java.util.Arrays;

// ProductInfo에서 정의된 각 정보를 화면에 보여 주기 위한 용도로 만들어 졌다.
public class ProductInfoViewer
{
	public static void main(String[] args)
	{
		System.out.println(ProductInfo.getName() + " " + ProductInfo.getVersion());
		System.out.println(ProductInfo.getCopyright());
		System.out.println();
		
		printAll();
	}

	private static void printAll()
	{
		String keys[] = ProductInfo.getKeys();
		// Sorting is needed because the keys come from a Properties key set, whose order is
		// unspecified.
		Arrays.sort(keys);
		for ( int i = 0; i < keys.length; i++ )
		{
			System.out.println("[" + keys[i] + "] = " + ProductInfo.get(keys[i]));
		}
		
		System.out.println("Major Version    =" + ProductInfo.getVersion(ProductInfo.VERSION_MAJOR));
		System.out.println("Build Version    =" + ProductInfo.getVersion(ProductInfo.VERSION_BUILD));		
	}
}
