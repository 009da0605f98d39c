package com.pelvonia.asteria.license;

import com.pelvonia.asteria.iframework.PathManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 라이선스 유틸리티 클래스 
 *
 * - FILE_NAME_LICENSE
 *   라이선스 키 파일. 한 줄에 라이선스 키 하나, '#' 으로 시작하는 줄은 주석
 */
public class LicenseUtil {

	public static final String FILE_NAME_LICENSE = "license.txt";
	public static final String FILE_NAME_LICENSE_LIST = "licenselist.txt";

	private LicenseUtil() {
		
	}
	
	/**
	 * 라이선스 파일에서 주석과 빈 줄을 제외한 첫 번째 줄을 라이선스 키로 읽어들임
	 * - 파일을 읽을 수 없으면 빈 문자열을 리턴
	 */
	public static String readLicenseKey() {
		String license = "";

		try {
			Path licenseFilePath = Paths.get(PathManager.getSystemLicensePath(), FILE_NAME_LICENSE);
			List<String> fileContent = new ArrayList<>(Files.readAllLines(licenseFilePath, StandardCharsets.UTF_8));
			for (int i = 0; i < fileContent.size(); i++) {
				String text = fileContent.get(i).trim();

				if (!text.startsWith("#") && text.length() > 0) {
					license = text;
					break;
				}
			}
		} catch (IOException e) {
			// 읽기 실패 시 빈 문자열
		}
		
		return license;
	}
	
	/**
	 * 라이선스 파일의 첫 번째 라이선스 키 줄을 주어진 키로 교체
	 * - 키 줄이 없으면 파일 끝에 추가
	 */
	public static void addLicenseKey(String license) throws FileNotFoundException, IOException {
		Path licenseFilePath = Paths.get(PathManager.getSystemLicensePath(), FILE_NAME_LICENSE);
		List<String> fileContent = new ArrayList<>(Files.readAllLines(licenseFilePath, StandardCharsets.UTF_8));
		boolean exists = false;

		for (int i = 0; i < fileContent.size(); i++) {
			String text = fileContent.get(i).trim();

			if (!text.startsWith("#") && text.length() > 0) {
				fileContent.set(i, license);
				exists = true;
				break;
			}
		}

		if (!exists) fileContent.add(license);

		Files.write(licenseFilePath, fileContent, StandardCharsets.UTF_8);
	}
	
	/**
	 * ALM 클래스를 통해 로딩된 라이선스에 대한 플랜 타입 확인 
	 */
	public static String getLicensePlan() {
		String[] features = ALM.getLicense();
		List<String> featureList = Arrays.asList(features);
		
		if(featureList.contains("plan-enterprise")) {
			return "plan-enterprise";
		}else if(featureList.contains("plan-standard")) {
			return "plan-standard";
		}else if(featureList.contains("plan-coredoubleplus")) {
			return "plan-coredoubleplus";
		}else if(featureList.contains("plan-coreplus")) {
			return "plan-coreplus";
		}else if(featureList.contains("plan-core")) {
			return "plan-core";
		}

		return null;
	}
	
	/** 
	 * ALM 클래스를 통해 로딩된 라이선스에 대한 라이선스 레벨 확인
	 * - Warp Core++ 라이선스 이상인지 여부
	 * - 정확한 등급에 대한 check가 필요한 경우는 다른 메소드를 사용할 것 
	 */
	public static boolean hasLicenseAboveCoredoubleplus() {
		return hasLicense("plan-coredoubleplus", true) || hasLicenseAboveStandard();
	}
	
	/** 
	 * ALM 클래스를 통해 로딩된 라이선스에 대한 라이선스 레벨 확인
	 * - Warp Standard,  Enterprise 라이선스 이상인지 여부
	 * - 정확한 등급에 대한 check가 필요한 경우는 다른 메소드를 사용할 것 
	 */
	public static boolean hasLicenseAboveStandard() {
		return hasLicense("plan-standard", true) || hasLicense("plan-enterprise", true);
	}
	
	/** 
	 * ALM 클래스를 통해 로딩된 라이선스에 대한 라이선스 레벨 확인
	 * - Warp 구독 라이선스 유무
	 * - 정확한 등급에 대한 check가 필요한 경우는 다른 메소드를 사용할 것 
	 */
	public static boolean hasSubscriptionLicense() {
		return hasLicense("license-subscription", true);
	}
	
	/**
	 * ALM 클래스를 통해 로딩된 라이선스의 만료일 (ALM.getLatestExpiryTime)
	 * - 만료일이 없는 키가 있거나 키가 없으면 null
	 */
	public static Date getLicenseExpiryDate() {
		return ALM.getLatestExpiryTime();
	}

	/**
	 * 라이선스 만료일이 가까운지 여부
	 * - 모니터의 만료 경고와 같이 만료 30 일 전부터, 구독 라이선스가 있으면 3 일 전부터
	 */
	public static boolean isLicenseNearExpiration() {
		Date expiryDate = getLicenseExpiryDate();
		if (expiryDate == null) {
			return false;
		}
		long days = hasSubscriptionLicense() ? 3 : 30;
		return expiryDate.getTime() - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(days);
	}

	private static boolean hasLicense(String license, boolean reloadIfExceptionOccurs) {
		try {
			if(license != null) {
				ALM.check(license);
			}
			return true;
		} catch (LicenseException e) {
			// 라이선스 파일에서 다시 확인
		}
	
		if(reloadIfExceptionOccurs) {
			String key = LicenseUtil.readLicenseKey();
	
			try {
				LicenseKey licenseKey = new LicenseKey(key);
				return licenseKey.isLicenseEffective(LicenseItems.getIndexOf(license));
			} catch (LicenseException e1) {
				// 유효하지 않은 키
			}
		}

		return false;
	}
}
