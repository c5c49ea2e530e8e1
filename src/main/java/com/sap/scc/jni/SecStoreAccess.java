package com.sap.scc.jni;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Java class to read records of the secure store via JNI.
 */
public class SecStoreAccess
{
   private static final String P12_PASSWORD = "CLOUD_CONN/P12_PASSWORD";

   private String secStoreDataPath;

   private static native byte[] getRecord(String secStoreDataPath, String key) throws SecStoreAccessException;

   /**
    * Use the secure store at the given path.
    */
   public SecStoreAccess load(String secStoreDataPath) throws FileNotFoundException
   {
      // Missing paths and directories fail at load, not at the first record read.
      if (!new File(secStoreDataPath).isFile())
      {
         throw new FileNotFoundException("Secure store " + secStoreDataPath + " not found");
      }
      this.secStoreDataPath = secStoreDataPath;
      return this;
   }

   /**
    * @return the value of the record with the given key
    */
   public byte[] getRec(String key) throws SecStoreAccessException
   {
      // Each call goes to the native reader with the stored path; this class caches nothing.
      return getRecord(secStoreDataPath, key);
   }

   /**
    * @return the password of the PKCS#12 keystore
    */
   public byte[] getP12Password() throws SecStoreAccessException
   {
      return getRec(P12_PASSWORD);
   }
}
