/*
 * Shared constants for the repository plugin: change-type codes and labels, repository kinds, sync
 * error ids, size and length limits, and flag values.
 */
package plugin.repository.util;

public interface RepositoryPluginConstant {

      /**
       * These codes pair with the label strings below, and CommonUtils.setFileTypeDetails sets
       * both together.
       */
      Integer ADD_NEW_FILE=0;
      Integer UDATE_FILE=1;
      Integer DELETE_FILE=2;
      String ADD_NEW_FILE_STRING="New";
      String UPDATE_FILE_STRING="Update";
      String DELETE_FILE_STRING="Delete";

      Integer REPOSITORY_TYPE_FOR_SVN = 1;
      Integer REPOSITORY_TYPE_FOR_GIT = 2;


      /**
       * setSynchErrors maps each id to a message key, and any unlisted id gets the unknown-error
       * message.
       */
      Integer REPO_SYNC_ERROR_CONNECTION_LOST=1;
      Integer REPO_SYNC_ERROR_AUTHFAIL= 2;
      Integer REPO_SYNC_ERROR_REPOLOCATION =3;
      Integer REPO_SYNC_ERROR_UNKNOWN = 4;
      Integer REPO_SYNC_SSH_REQFIELD = 5;    // required fields for SSH
      Integer REPO_SYNCH_ERROR_LOCK_ACQ = 6;
      Integer REPO_SYNCH_SYSTEM_ERROR = 7;
      Integer REPO_SYNC_ERROR_AUTHFAIL_SVNSSH= 8;


      String FILE_FORMAT_DIR= "DIR";
      String FILE_FORMAT_VALID= "VALID";
      String FILE_FORMAT_INVALID= "INVALID";

      Integer SYNC_FLAG_ENABLE = 1;
      Integer SYNC_FLAG_DISABLE = 0;


      String FILE_OVERSIZE= "OVERSIZE";
      /**
       * 1048576 bytes is 1024 * 1024.
       */
      int MAX_FILE_SIZE =  1048576; //1MB
      int COMMIT_MESSAGE_LIMIT =  500;
      int FILE_PATH_LIMIT =  2048;

      Integer PROJECT_SCOPE_TYPE_ALL_SCOPE= 1;
      Integer PROJECT_SCOPE_TYPE_EACH_SCOPE= 2;

      Integer FUNCTION_STEP_PLUGIN_DATA_SOURCE = 2;

     Integer REPO_COMMIT_RECORD_LIMIT = 1000;

       Integer FILL_LINE_COUNT_LIMIT = 100;
}
