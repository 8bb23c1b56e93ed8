/*
 * Static mappers between the repository plugin's persistence models and its DTOs, covering commit
 * history, per-file changes, repository settings, synch errors and feature-wise data counts.
 * Model-to-DTO paths meant for display XML-escape free-text fields and derive labels. Setting
 * conversions base64-encode the stored secrets on the way to the model and decode them on the way
 * back, so both directions must be changed together. No method checks its argument for null; each
 * reads the argument's getters directly.
 */
package plugin.repository.converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import net.catcloud.plugin.dto.FunctionStepFeatureWiseDataCountDto;

import org.apache.commons.lang.StringEscapeUtils;

import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.FunctionStepFeatureWiseDataCountModel;
import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.RepositoryPluginConstant;

/**
 * PluginRepositoryConverter.
 *
 */
public class PluginRepositoryConverter {

    /**
     * Convert SVN commit history dto list with files to model list
     *
     * @param listRepoHistoryDto lsit of RepoCommitHistoryDto
     * @return List<RepoCommitHistoryModel> list of SCA commit history
     *         model
     */
    public static List<RepoCommitHistoryModel> convertListRepoCommitHistoryModelToDtoWithFile(
            List<RepoCommitHistoryDto> listRepoHistoryDto) {
        // Builds one model per DTO in input order; each DTO's file list must be non-null because
        // it is iterated without a check.
        List<RepoCommitHistoryModel> listcommitHistoryModel = new ArrayList<>();
        for (RepoCommitHistoryDto repoCommitHistoryDto : listRepoHistoryDto) {
            RepoCommitHistoryModel commitHistoryModel = new RepoCommitHistoryModel();
            // A null repository ID is skipped, which leaves the model's own default in place
            // instead of overwriting it with null.
            if (repoCommitHistoryDto.getRepositoryId() != null) {
                commitHistoryModel.setRepositoryId(repoCommitHistoryDto.getRepositoryId());
            }
            commitHistoryModel.setBugId(repoCommitHistoryDto.getBugId());
            commitHistoryModel.setRevision(repoCommitHistoryDto.getRevision());
            commitHistoryModel.setAuthor(repoCommitHistoryDto.getAuthor());
            commitHistoryModel.setMessage(repoCommitHistoryDto.getMessage());
            commitHistoryModel.setDate(repoCommitHistoryDto.getDate());

            List<RepoCommitHistoryFileModel> listCommitHistoryFileModel = new ArrayList<>();
            // Each file DTO goes through convertCommitHistoryFileDtoToModel, so changes to
            // per-file fields belong there.
            for (RepoCommitHistoryFileDto repoCommitHistoryFileDto : repoCommitHistoryDto.getListRepoCommitFileDto()) {
                listCommitHistoryFileModel.add(convertCommitHistoryFileDtoToModel(repoCommitHistoryFileDto));
            }
            commitHistoryModel.setListCommitHistoryFileModel(listCommitHistoryFileModel);
            listcommitHistoryModel.add(commitHistoryModel);

        }
        return listcommitHistoryModel;
    }

    /**
     * convertCommitHistoryFileDtoToModel.
     *
     * @param commitHistoryFileDto commit history for file dto
     * @return commit history for file model
     */
    public static RepoCommitHistoryFileModel convertCommitHistoryFileDtoToModel(
            RepoCommitHistoryFileDto commitHistoryFileDto) {
        // Copies the name, the change type and the three line counts only; no ID, bug ID or
        // revision is set on the file model.
        RepoCommitHistoryFileModel commitHistoryFileModel = new RepoCommitHistoryFileModel();
        commitHistoryFileModel.setFileName(commitHistoryFileDto.getFileName());
        commitHistoryFileModel.setChangeType(commitHistoryFileDto.getChangeType());
        commitHistoryFileModel.setLineCountInserted(commitHistoryFileDto.getLineCountInserted());
        commitHistoryFileModel.setLineCountDeleted(commitHistoryFileDto.getLineCountDeleted());
        commitHistoryFileModel.setLineCountUpdated(commitHistoryFileDto.getLineCountUpdated());
        return commitHistoryFileModel;
    }

    /**
     * Convert SCA commit history model to dto
     *
     * @param svnHistoryModels list of SCA commit history
     *         model
     * @return List<RepoCommitHistoryDto> list of SCA commit history
     *         dto
     */
    public static List<RepoCommitHistoryDto> convertRepoCommitHistoryModelToDto(
            List<RepoCommitHistoryModel> svnHistoryModels) {
        // Only repository ID, revision, author, date and message are carried over; bug ID and file
        // list stay unset on each DTO.
        List<RepoCommitHistoryDto> btsSvnDtos = new ArrayList<>();
        for (RepoCommitHistoryModel svnHistoryModel : svnHistoryModels) {
            RepoCommitHistoryDto btsSvnDto = new RepoCommitHistoryDto();
            btsSvnDto.setRepositoryId(svnHistoryModel.getRepositoryId());
            btsSvnDto.setRevision(svnHistoryModel.getRevision());
            // Author and message are XML-escaped for display, e.g. an author "a<b" becomes
            // "a&lt;b", while revision and date pass through unchanged.
            btsSvnDto.setAuthor(StringEscapeUtils.escapeXml(svnHistoryModel.getAuthor()));
            btsSvnDto.setDate(svnHistoryModel.getDate());
            btsSvnDto.setMessage(StringEscapeUtils.escapeXml(svnHistoryModel.getMessage()));
            btsSvnDtos.add(btsSvnDto);
        }
        return btsSvnDtos;
    }

    /**
     * Convert SCA commit history file model list to dto list
     *
     * @param pluginTranSvnFileModels list of SVN commit history file model
     *         list
     * @return List<RepoCommitHistoryFileDto> list of SCA commit
     *         history file dto list
     */
    public static List<RepoCommitHistoryFileDto> convertRepoCommitHistoryFileModeltoDto(
            List<RepoCommitHistoryFileModel> pluginTranSvnFileModels) {
        // Builds one DTO per file model in input order; each model's file name must be non-null
        // because the path is split without a check.
        List<RepoCommitHistoryFileDto> pluginTranSvnFileDtos = new ArrayList<>();
        for (RepoCommitHistoryFileModel pluginTranSvnFileModel : pluginTranSvnFileModels) {
            RepoCommitHistoryFileDto commitFileDto = new RepoCommitHistoryFileDto();
            commitFileDto.setBugId(pluginTranSvnFileModel.getBugId());
            commitFileDto.setRepositoryRevision(pluginTranSvnFileModel.getRepoRevision());
            commitFileDto.setId(pluginTranSvnFileModel.getId());
            // The stored file name holds the full slash-separated path, and the bare name and
            // parent path are split from it below.
            String fullFilePath = pluginTranSvnFileModel.getFileName();
            // For "trunk/src/Main.java" lastIndexOf gives 9, so the name is "Main.java"; with no
            // slash lastIndexOf is -1, and the whole string becomes the name.
            String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);
            commitFileDto.setFileName(StringEscapeUtils.escapeXml(fileName));
            commitFileDto.setFileFullpath(StringEscapeUtils.escapeXml(fullFilePath));
            // The path keeps everything before the last slash, "trunk/src" in the example, or the
            // whole string when there is no slash; unlike the name and the full path, it is not
            // XML-escaped.
            commitFileDto.setPath(fullFilePath.lastIndexOf("/") > -1
                    ? fullFilePath.substring(0, fullFilePath.lastIndexOf("/")) : fullFilePath);
            commitFileDto.setChangeType(pluginTranSvnFileModel.getChangeType());
            // The change type must be non-null because equals is called on it; a value that
            // matches none of the three constants leaves the display change type unset.
            if (pluginTranSvnFileModel.getChangeType().equals(RepositoryPluginConstant.ADD_NEW_FILE)) {
                commitFileDto.setDisplayChangeType(RepositoryPluginConstant.ADD_NEW_FILE_STRING);
            } else if (pluginTranSvnFileModel.getChangeType().equals(RepositoryPluginConstant.UDATE_FILE)) {
                commitFileDto.setDisplayChangeType(RepositoryPluginConstant.UPDATE_FILE_STRING);
            } else if (pluginTranSvnFileModel.getChangeType().equals(RepositoryPluginConstant.DELETE_FILE)) {
                commitFileDto.setDisplayChangeType(RepositoryPluginConstant.DELETE_FILE_STRING);
            }
            // The model's line-count description is passed through as-is, with no escaping.
            commitFileDto.setLineCountDetailed(pluginTranSvnFileModel.getLineCountDesc());

            pluginTranSvnFileDtos.add(commitFileDto);
        }
        return pluginTranSvnFileDtos;

    }

    /**
     * convert RepositorySettingModel to DTO
     *
     * @param repositorySettingModel RepositorySettingModel
     * @return RepoSettingDto
     */
    public static RepoSettingDto convertRepoSettingModelToDto(RepositorySettingModel repositorySettingModel) {
        // Reverses convertRepoSettingDtoToModel: the stored secrets are decoded, and missing
        // optional fields fall back to defaults.
        RepoSettingDto svnSettingDto = new RepoSettingDto();

        svnSettingDto.setRepoId(repositorySettingModel.getRepositoryId());
        svnSettingDto.setServiceId(repositorySettingModel.getServiceId());
        svnSettingDto.setSettingEnableFlag(repositorySettingModel.getRepoSettingEnable());
        svnSettingDto.setRepositoryType(repositorySettingModel.getRepoType());
        svnSettingDto.setRepositoryName(repositorySettingModel.getRepositoryName());
        // Path and user name are copied only when present, so a null leaves whatever default the
        // DTO already has.
        if (repositorySettingModel.getRepositoryPath() != null) {
            svnSettingDto.setRepositoryPath(repositorySettingModel.getRepositoryPath());
        }
        if (repositorySettingModel.getRepoUserName() != null) {
            svnSettingDto.setRepoUserName(repositorySettingModel.getRepoUserName());
        }
        // base64 decode
        if (repositorySettingModel.getRepoPassword() != null && !repositorySettingModel.getRepoPassword().isEmpty()) {
            // Password, private key and passphrase are each decoded with CommonUtils.base64Decode
            // only when non-empty; null or empty becomes an empty string, so callers never get
            // null for these three.
            svnSettingDto.setRepoPassword(CommonUtils.base64Decode(repositorySettingModel.getRepoPassword()));
        } else {
            svnSettingDto.setRepoPassword("");
        }
        if (repositorySettingModel.getRepoPrivateKey() != null
                && !repositorySettingModel.getRepoPrivateKey().isEmpty()) {
            svnSettingDto.setRepoPrivateKeyString(CommonUtils.base64Decode(repositorySettingModel.getRepoPrivateKey()));
        } else {
            svnSettingDto.setRepoPrivateKeyString("");
        }
        if (repositorySettingModel.getRepoPassPhrase() != null
                && !repositorySettingModel.getRepoPassPhrase().isEmpty()) {
            svnSettingDto.setRepoPassPhrase(CommonUtils.base64Decode(repositorySettingModel.getRepoPassPhrase()));
        } else {
            svnSettingDto.setRepoPassPhrase("");
        }
        if (repositorySettingModel.getSelectedProjectList() != null
                && !repositorySettingModel.getSelectedProjectList().isEmpty()) {
            // The selected project list is copied only when non-empty, while the project-name
            // summary below also covers a null or empty list.
            svnSettingDto.setSelectedProjectList(repositorySettingModel.getSelectedProjectList());
        }
        svnSettingDto.setPortNumber(repositorySettingModel.getPortNumber());
        svnSettingDto.setSettingDatetime(repositorySettingModel.getSettingUpdateDate());

        svnSettingDto.setUserId(repositorySettingModel.getUserId());
        if (repositorySettingModel.getSelectedProjectList() != null) {
            // Project names are joined with ", ", e.g. names A and B give "A, B". A null name
            // appears as "null" through String.valueOf, and an empty or null list gives "-".
            StringJoiner projectNameList = new StringJoiner(", ");
            repositorySettingModel.getSelectedProjectList()
                    .forEach(x -> projectNameList.add(String.valueOf(x.getProjectName())));

            svnSettingDto.setProjectNames(projectNameList.toString().isEmpty() ? "-" : projectNameList.toString());
        } else {
            svnSettingDto.setProjectNames("-");
        }
        // Project IDs come from a separate getter and are copied even when the project list was
        // null.
        svnSettingDto.setProjectIds(repositorySettingModel.getSelectedProjectIds());

        return svnSettingDto;
    }

    /**
     * convert dto to RepositorySettingModel
     *
     * @param repositorySettingDto RepoSettingDto
     * @return RepositorySettingModel
     */
    public static RepositorySettingModel convertRepoSettingDtoToModel(RepoSettingDto repositorySettingDto) {
        // Inverse of convertRepoSettingModelToDto: a null path or user name becomes an empty
        // string, and the secrets are base64-encoded when non-empty.
        RepositorySettingModel repoSettingModel = new RepositorySettingModel();
        repoSettingModel.setServiceId(repositorySettingDto.getServiceId());
        repoSettingModel.setRepoType(repositorySettingDto.getRepositoryType());
        repoSettingModel.setRepoSettingEnable(repositorySettingDto.getSettingEnableFlag());
        repoSettingModel.setRepositoryName(repositorySettingDto.getRepositoryName());
        if (repositorySettingDto.getRepositoryPath() != null) {
            repoSettingModel.setRepositoryPath(repositorySettingDto.getRepositoryPath());
        } else {
            repoSettingModel.setRepositoryPath("");
        }
        if (repositorySettingDto.getRepoUserName() != null) {
            repoSettingModel.setRepoUserName(repositorySettingDto.getRepoUserName());
        } else {
            repoSettingModel.setRepoUserName("");
        }
        // password base64 encode
        if (repositorySettingDto.getRepoPassword() != null && !repositorySettingDto.getRepoPassword().isEmpty()) {
            // Non-empty password, private key and passphrase are encoded with
            // CommonUtils.base64Encode; null or empty values are stored as empty strings, which
            // the decode side reads back as empty.
            repoSettingModel.setRepoPassword(CommonUtils.base64Encode(repositorySettingDto.getRepoPassword()));
        } else {
            repoSettingModel.setRepoPassword("");
        }
        if (repositorySettingDto.getRepoPrivateKeyString() != null
                && !repositorySettingDto.getRepoPrivateKeyString().isEmpty()) {
            repoSettingModel.setRepoPrivateKey(CommonUtils.base64Encode(repositorySettingDto.getRepoPrivateKeyString()));
        } else {
            repoSettingModel.setRepoPrivateKey("");
        }
        if (repositorySettingDto.getRepoPassPhrase() != null && !repositorySettingDto.getRepoPassPhrase().isEmpty()) {
            repoSettingModel.setRepoPassPhrase(CommonUtils.base64Encode(repositorySettingDto.getRepoPassPhrase()));
        } else {
            repoSettingModel.setRepoPassPhrase("");
        }
        // A null port is stored as null rather than as a default number.
        if (repositorySettingDto.getPortNumber() != null) {
            repoSettingModel.setPortNumber(repositorySettingDto.getPortNumber());
        } else {
            repoSettingModel.setPortNumber(null);
        }
        // The update timestamp is always the time of conversion, never a date taken from the DTO;
        // selected projects and project IDs are not copied to the model.
        repoSettingModel.setSettingUpdateDate(new Date());
        repoSettingModel.setUserId(repositorySettingDto.getUserId());
        repoSettingModel.setRepositoryId(repositorySettingDto.getRepoId());
        return repoSettingModel;
    }

    /**
     * Convert SCA synch error model
     * to SCA synch error dto
     *
     * @param svnErrorModel RepoSynchErrorModel
     * @param locale Locale
     * @return RepoSynchErrorDto
     */
    public static RepoSynchErrorDto convertRepoSynchErrorModelToDto(RepoSynchErrorModel svnErrorModel, Locale locale) {
        // Both language messages are copied, and errorMsg is then picked from them by the locale's
        // language.
        RepoSynchErrorDto svnErrorDto = new RepoSynchErrorDto();
        svnErrorDto.setRepoId(svnErrorModel.getRepoId());
        svnErrorDto.setErrorId(svnErrorModel.getErrorId());
        svnErrorDto.setUpdateDate(svnErrorModel.getErrorUpdateDate());
        svnErrorDto.setErrorMsgEn(svnErrorModel.getErrorMsgEn());
        svnErrorDto.setErrorMsgJa(svnErrorModel.getErrorMsgJa());
        // Only a language of exactly "en" selects the English text; any other language, e.g. "fr",
        // falls back to the Ja message. The locale must be non-null.
        if (locale.getLanguage().equals("en")) {
            svnErrorDto.setErrorMsg(svnErrorModel.getErrorMsgEn());
        } else {
            svnErrorDto.setErrorMsg(svnErrorModel.getErrorMsgJa());
        }

        return svnErrorDto;
    }

    /**
     * convertRepoSyncErrorDtoToModel
     *
     * @param svnErrorDto SVN Synch Error dto
     * @return RepoSynchErrorModel
     */
    public static RepoSynchErrorModel convertRepoSyncErrorDtoToModel(RepoSynchErrorDto svnErrorDto) {

        // Only the repository ID, the error ID and the two language messages are copied; the
        // update date and the locale-picked errorMsg are dropped.
        RepoSynchErrorModel svnErrorModel = new RepoSynchErrorModel();
        svnErrorModel.setRepoId(svnErrorDto.getRepoId());
        svnErrorModel.setErrorId(svnErrorDto.getErrorId());
        svnErrorModel.setErrorMsgEn(svnErrorDto.getErrorMsgEn());
        svnErrorModel.setErrorMsgJa(svnErrorDto.getErrorMsgJa());
        return svnErrorModel;

    }

    /**
     * Convert List RepositorySettingModel to DTO List
     * @param repositorySettingModelList List RepositorySettingModel
     * @return RepoSettingDto List
     */
    public static List<RepoSettingDto> convertRepoSettingModelToDtoList(
            List<RepositorySettingModel> repositorySettingModelList) {
        // Maps each setting in input order through convertRepoSettingModelToDto, so the decoding
        // and default rules are the same for list and single conversions.
        List<RepoSettingDto> returnList = new ArrayList<>();
        for (RepositorySettingModel model : repositorySettingModelList) {
            returnList.add(convertRepoSettingModelToDto(model));
        }
        return returnList;
    }

    /**
     * Convert FunctionStepFeatureWiseDataCountModel to FunctionStepFeatureWiseDataCountDto
     * @param model FunctionStepFeatureWiseDataCountModel
     * @param dataSourceType DataSource Type
     * @param dataSourceName DataSourceName
     * @return FunctionStepFeatureWiseDataCountDto
     */
    public static FunctionStepFeatureWiseDataCountDto convertFunctionStepFeatureWiseDataCountModelToDto(
            FunctionStepFeatureWiseDataCountModel model, Integer dataSourceType, String dataSourceName) {
        // Data source type and name come from the caller, not the model; the project, process and
        // feature IDs and the insert, update and delete counts are copied unchanged.
        FunctionStepFeatureWiseDataCountDto dto = new FunctionStepFeatureWiseDataCountDto();
        dto.setDataSource(dataSourceType);
        dto.setDataSourceName(dataSourceName);
        dto.setProjectId(model.getProjectId());
        dto.setProcessId(model.getProcessId());
        dto.setFeatureId(model.getFeatureId());
        dto.setInsertCount(model.getInsertCount());
        dto.setUpdateCount(model.getUpdateCount());
        dto.setDeleteCount(model.getDeleteCount());
        return dto;
    }

}
