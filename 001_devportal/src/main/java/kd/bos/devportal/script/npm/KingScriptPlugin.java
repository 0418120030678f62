/*
 * Backs a script editor form: it loads an existing ide_pluginscript record or fills the editor
 * from a template, checks the number, name and ISV, and saves the script as a new or updated
 * record. The page cache ties the steps together. ID holds the saved record id, CODE holds the
 * last loaded or saved text that exit compares against, and viewStatus decides what beforeClosed
 * returns to the parent. Editor events go through codeEditorAction to saving, the AI calls in
 * GPTScriptServiceImpl, a module-export lookup on a KingScriptEngine, or the GPT config. A save
 * that closes the form returns a plugin map with class name, id and row key to the calling form.
 */
package kd.bos.devportal.script.npm;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.devportal.script.npm.gpt.GPTScriptServiceImpl;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.KingScriptEditorListener;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.utils.LogPrintUtil;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.exception.EnginePoolNotReadyException;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 编辑器 Plugin
 */
public class KingScriptPlugin extends AbstractFormPlugin implements KingScriptEditorListener {
	private static Log logger = LogFactory.getLog(KingScriptPlugin.class);
	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	private static final String OK = "ok";
	private static final String SAVE = "save";
	private static final String EXIT = "exit";
	private static final String EXPORT = "export";

	private static final String AUTOGENERATE = "autogenerate";
	private static final String AUTOGENERATE_LABEL = "autogeneratelabel";
	private static final String AUTOGENERATE_ICON = "autogenerateicon";
	private static final String EXPORTICON = "exporticon";

	private static final String GUIDE = "guide";
	private static final String GUIDE_LABEL = "guidelabel";

	/**
	 * Serves both as the key of the script editor control and as the page-cache key for the last
	 * loaded or saved script text.
	 */
	private static final String CODE = "kingscripteditap";
	private static final String SCRIPTNAME = "scriptname";
	private static final String SCRIPTNUMBER = "scriptnumber";
	private static final String DESCRIPTION = "description";
	private static final String SCRIPTCONTENT = "scriptcontent";

	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
	private static final String TXT_SCRIPTNAME = "txt_scriptname";
	private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
	private static final String TXT_SCRIPTCONTENT = "txt_scriptcontext";
	private static final String TXT_SCRIPTCONTENT_TAG = "txt_scriptcontext_tag";

	private static final String KEY_BIZAPPID = "bizappid";
	private static final String KEY_BIZUNITID = "bizunitid";
	private static final String CLASSNAME = "classname";
	private static final String SCRIPTMODULE = "scriptmodule";
	private static final String ENGINETYPE = "enginetype";
	private static final String ID = "id";
	/**
	 * Key of the script id inside the plugin map: afterCreateNewData reads it and
	 * returnDataToParent writes it.
	 */
	public static final String PLUGIN_FPK_NAME = "FPK";

	private static final String ROW_KEY_NAME = "RowKey";

	//时间格式
	private static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Static and shared by every instance, so save formats and parses with it only inside a
	 * synchronized block, since SimpleDateFormat is not thread-safe.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Record ids of ide_pluginscript templates; getTemplateId and getBillTemplate choose one and
	 * afterCreateNewData loads its text into the editor.
	 */
	private static final String FORMTS = "p1MEoP47";
	private static final String BILLTS = "rnry3Wse";
	private static final String LISTTS = "ZMJMZ50L";
	private static final String OPERATIONTS = "npsEzBqI";
	private static final String MOBILE_FORM = "J1oZDEE4";
	private static final String MOBILE_BILL = "H0j7Vznm";
	private static final String MOBILE_BILL_LIST = "RIe5s2q5";
	/**
	 * Appended by addNew to the module/app/number path to form the stored class name.
	 */
	private static final String suffix = ".ts";

	/**
	 * Event keys that arrive from the editor control and are matched in codeEditorAction; the
	 * naming and compact-model keys are used directly by autoGenerate and getCompactFieldDesc.
	 */
	private static final String ACTION_SCRIPT_CODE_SAVE = "saveCodeEditorCont"; //保存脚本
	private static final String ACTION_SCRIPT_CODE_NAMING = "kingscript_code_naming"; //脚本自动生成 name，desc，number
	private static final String ACTION_SCRIPT_CODE_GEN = "kingscript_code_gen"; //代码智能生成
	private static final String ACTION_SCRIPT_COMMENT_GEN = "kingscript_comment_gen"; //注解智能生成
	private static final String ACTION_SCRIPT_CODE_EXPLAIN = "kingscript_code_explain"; //代码解释
	private static final String ACTION_SCRIPT_CODE_OPTIMIZE = "kingscript_code_optimize"; //代码智能优化
	private static final String ACTION_SCRIPT_CODE_COMPLETION = "kingscript_code_completion"; //代码智能补全
	private static final String ACTION_SCRIPT_CODE_GEN_COMPACT_MODEL = "kingscript_compact_model"; //获取精简字段模型描述
	private static final String ACTION_SCRIPT_LISTMODULE_EXPORTS = "listModuleExports"; //获取模块的 exports
	private static final String ACTION_GET_CODEEDITOR_GPT_CONFIG = "getCodeEditorGptConfig";  //获取GPT编辑器配置

	/**
	 * Callback id that confirmCallBack matches to close the form after the unsaved-changes prompt.
	 */
	private static final String CONFIRM_CALL_BACK_EDITOR_SAVE = "editorSaveCallBack";
	/**
	 * Row limit for the SELECT TOP query in getCodeGenlib.
	 */
	private static final int KINGSCRIPT_TOP = 20;
	//不需要在模块名后追加标识的ISV
	private static List<String> kingdeeList = new ArrayList<>(10);

	static {
		// getModule checks the current ISV id against these entries with List.contains, so the
		// match is exact and case-sensitive.
		kingdeeList.add("kingdee");
		kingdeeList.add("xkkd");
	}

	@Override
	public void registerListener(EventObject e) {
		// All these buttons and labels go to click; the editor listener sends editor-side actions
		// to codeEditorAction.
		addClickListeners(new String[] { OK, EXIT, SAVE, EXPORT,
				EXPORTICON, AUTOGENERATE, AUTOGENERATE_ICON, AUTOGENERATE_LABEL, GUIDE, GUIDE_LABEL });
		KingScriptEdit edit = (KingScriptEdit) this.getControl(CODE);
		edit.addScriptEditorListener(this);
	}

	/**
	 * 初始化
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The script source is picked in order: an explicit bizscriptid, then the FPK of a passed
		// plugin map, and otherwise a new script seeded from a template.
		String scriptId = (String) getView().getFormShowParameter().getCustomParam("bizscriptid");
		Object plugin = getView().getFormShowParameter().getCustomParam("plugin");
		if (StringUtils.isNotBlank(scriptId)) {
			loadScript(scriptId);
		}
		else if (plugin instanceof Map) {
			Map<String, Object> pluginMap = (Map<String, Object>) plugin;
			scriptId = (String) pluginMap.get(PLUGIN_FPK_NAME);
			loadScript(scriptId);
		}
		else {
			String templateId = getTemplateId();
			if (StringUtils.isNotBlank(templateId)) {
				// A missing template record still gives the editor the author/date header,
				// followed by empty content.
				DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(templateId, IDE_PLUGINSCRIPT);
				String content = scriptObj == null ? "" : scriptObj.getString(TXT_SCRIPTCONTENT_TAG);
				StringBuffer title = initTitleContent();
				title.append(content);
				setCode(title.toString());
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		KingScriptEdit edit = (KingScriptEdit) this.getControl(CODE);
		// The AI naming button stays visible only when the tenant property enables GPT.
		if (!enableGPT()) {
			getView().setVisible(Boolean.FALSE, new String[] {AUTOGENERATE});
		}
	}

	private StringBuffer initTitleContent() {
		StringBuffer sb = new StringBuffer();
		// Builds a block comment with the current user name and today's date in yyyy-MM-dd form;
		// it is put before the template text.
		sb.append("/**\n * @author ").append(RequestContext.get().getUserName()).append("\n * @date ")
				.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append("\n */\n");
		return sb;
	}

	private void loadScript(String scriptId) {
		if (StringUtils.isNotBlank(scriptId)) {
			// Fills the model fields and editor from the stored record; the script text comes from
			// the tag column, not from the scriptcontent column.
			DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT);
			String name = scriptObj.getString(TXT_SCRIPTNAME);
			String number = scriptObj.getString(TXT_SCRIPTNUMBER);
			String description = scriptObj.getString(DESCRIPTION);
			String content = scriptObj.getString(TXT_SCRIPTCONTENT_TAG);
			// Marking the page as edit makes beforeClosed hand back the caller's original plugin
			// map instead of building a new disabled entry.
			getPageCache().put(ID, scriptId);
			getPageCache().put("viewStatus", "edit");
			getModel().setValue(SCRIPTNUMBER, number);
			getModel().setValue(SCRIPTNAME, name);
			getModel().setValue(DESCRIPTION, description);
			// setCode also stores the text in the page cache, which is the baseline the exit check
			// compares against.
			setCode(content);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	/**
	 * Dispatches editor actions by key; blank keys and unknown keys are ignored.
	 */
	public void codeEditorAction(KingScriptEditorEvent e) {
		String key = e.getKey();
		if (StringUtils.isBlank(key)) {
			return;
		}
		switch (key) {
			case ACTION_SCRIPT_CODE_SAVE:
				// Saving from the editor shortcut keeps the form open, unlike the OK button.
				if (check()) {
					save(false);
				}
				break;
			case ACTION_SCRIPT_CODE_GEN:
			case ACTION_SCRIPT_COMMENT_GEN:
			case ACTION_SCRIPT_CODE_EXPLAIN:
			case ACTION_SCRIPT_CODE_OPTIMIZE:
			case ACTION_SCRIPT_CODE_COMPLETION:
				this.codeAction(key, e.getParam());
				break;
			case ACTION_SCRIPT_LISTMODULE_EXPORTS:
				listModuleExports(e.getParam());
				break;
			case ACTION_GET_CODEEDITOR_GPT_CONFIG:
				getCodeEditorGptConfig();
				break;
		}
	}

	private void listModuleExports(Map<String, Object> args) {
		// Does nothing unless the editor sent a non-empty "modules" list.
		if (args == null || args.isEmpty() || !args.containsKey("modules")) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<String> modules = (List<String>) args.get("modules");
		String moduleExportsStr = "";
		// try-with-resources returns the engine when the lookup ends, including when it throws.
		try (KingScriptEngine engine = ProjectInitializerManager.getEngine(false)) {
			ModuleExports moduleExports = engine.listModuleExports(modules.toArray(new String[modules.size()]));
			moduleExportsStr = moduleExports.toJSONString();
		} catch (EnginePoolNotReadyException e) {
			getView().showTipNotification(ResManager.loadKDString("脚本引擎池正在初始化，请稍候再试。",
					"KingScriptPlugin_0", BOS_DEVPORTAL_PLUGIN));
		}

		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(CODE, "setModuleExports", new Object[] { moduleExportsStr });

	}

	/**
	 * Adds the current code and page context to the editor's parameters, adds a compact field
	 * description, and starts the async AI action; only a failure is reported here.
	 */
	private void codeAction(String key, Map<String, Object> param) {
		String code = getCode();
		String bizPageId = (String) this.getView().getFormShowParameter().getCustomParam("bizPageId");
		String rootPageId = bizPageId;
		// With no bizPageId from the caller, the parent view's root page id is used.
		if (StringUtils.isBlank(rootPageId)) {
			rootPageId = getView().getParentView().getFormShowParameter().getRootPageId();
		}
		param.put("code", code);
		param.put("bizPageId", bizPageId);
		param.put("page_id", getView().getPageId());
		param.put("root_page_id", rootPageId);
		param.put("modelType", getModelType());

		// The compact-model call gets a copy of the parameters as they are before fieldsDesc is
		// added, so param itself is not handed to that call.
		Map<String, Object> compactParam = new HashMap<>(16);
		compactParam.putAll(param);
		param.put("fieldsDesc", getCompactFieldDesc(compactParam));
		Map<String, Object> result = GPTScriptServiceImpl.invokeAsyncAiService(key, param);

		// A missing success flag counts as failure, and the service message is shown.
		boolean success = result.get("success") == null ? false : (Boolean) result.get("success");
		if (!success) {
			this.getView().showTipNotification((String) result.get("message"));
		}
	}

	/**
	 * Reads the per-tenant property kingscript.editor.gpt.enable; blank or absent means disabled,
	 * and any value other than "true" (case-insensitive) also gives false.
	 */
	private boolean enableGPT() {
		String tenantId = RequestContext.get().getTenantId();
		String value = SystemPropertyUtils.getProptyByTenant("kingscript.editor.gpt.enable", tenantId);
		if (StringUtils.isNotBlank(value)) {
			return Boolean.parseBoolean(value);
		}
		return Boolean.FALSE;
	}

	/**
	 * Sends one argument to the editor: a list holding a single map with the GPT flag and up to
	 * KINGSCRIPT_TOP code-generation tips.
	 */
	private void getCodeEditorGptConfig() {
		List<Object> args = new ArrayList<>(10);
		Map<String, Object> map = new HashMap<>(16);
		map.put("gptEnable", enableGPT());
		map.put("codeGenTips", getCodeGenlib());
		args.add(map);

		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(this.getControl(CODE).getKey(), "setCodeEditorGptConfig", new Object[] { args });
	}

	/**
	 * Loads code-library comments for the current script type in the JVM default locale string
	 * (for example "zh_CN"), ordered by fseq and capped at KINGSCRIPT_TOP rows.
	 */
	private List<Map<String, Object>> getCodeGenlib() {
		String sql = String.format("select TOP %s a.fid,a.fseq,b.fcomment from t_bas_kingscriptlib a " +
				"join t_bas_kingscriptlib_l b on a.fid = b.fid where fscripttype = ? and b.flocaleid = ? order by a.fseq", KINGSCRIPT_TOP);

		String modelType = getModelType();
		Object[] param = new Object[] { getScriptType(modelType), Locale.getDefault().toString()};

		// Turns each row into a map with id (fid as long) and tips (the localized fcomment); no
		// rows gives an empty list.
		ResultSetHandler<List<Map<String, Object>>> action = new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> codeLibs = new ArrayList<>(10);
				while (rs.next()) {
					Map<String, Object> codeMap = new HashMap<>(2);
					codeMap.put("id", rs.getLong("fid"));
					codeMap.put("tips", rs.getString("fcomment"));
					codeLibs.add(codeMap);
				}
				return codeLibs;
			}

		};
		return DB.query(DBRoute.meta, sql, param, action);
	}

	/**
	 * Returns a formatted JSON field description from the AI service, or "" when the feature is
	 * off, the reply has no llmValue, formatting fails, or the call throws.
	 */
	private String getCompactFieldDesc(Map<String, Object> param) {
		if (!enableCompactModel()) {
			logger.info("字段精简模型未启用。");
			return "";
		}
		try {
			Map<String, Object> result = GPTScriptServiceImpl.invokeAiService(ACTION_SCRIPT_CODE_GEN_COMPACT_MODEL, param);
			if (result != null && result.get("data") != null) {
				Map<String, Object> data = (Map<String, Object>) result.get("data");
				String value = (String) data.get("llmValue");
				if (StringUtils.isNotBlank(value)) {
					return formatFieldDesc(value);
				}
			}
			logger.info(String.format("获取精简字段模型失败将使用全量字段模型失败，result：%s", result == null ? "" : SerializationUtils.toJsonString(result)));
		} catch (Exception e) {
			logger.info(String.format("获取精简字段模型失败将使用全量字段模型，err:%s", e.getMessage()), e);
		}
		return "";
	}

	/**
	 * JVM system property, on by default: any value other than "true" (case-insensitive) turns it
	 * off.
	 */
	private boolean enableCompactModel() {
		String value = System.getProperty("kingscript.gpt.code_gen.compact_model", "true");
		return Boolean.parseBoolean(value);
	}

	/**
	 * The editor receives one argument, a two-element list of action key and generated text.
	 */
	private void sendEditorGptData(String key, String value) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		List<Object> list = new ArrayList<>();
		list.add(key);
		list.add(value);
		proxy.invokeControlMethod(this.getControl(CODE).getKey(), "sendEditorGptData", new Object[] { list });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
			case OK:
			case SAVE:
				// OK saves and closes, SAVE saves and stays; both need check to pass first.
				if (check()) {
					save(OK.equals(key));
				}
				break;
			case EXIT:
				// The cached text was stored by setCode or the last save.
				String code = getPageCache().get(CODE);
				// Unsaved changes are the model's dirty flag or editor text differing from the
				// last loaded or saved content.
				if (getModel().getDataChanged() || !StringUtils.equals(code, getCode())) {
					getView().showConfirm(ResManager.loadKDString("编辑器数据还有改动未保存，是否退出？", "KingScriptPlugin_1",
							BOS_DEVPORTAL_PLUGIN),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_CALL_BACK_EDITOR_SAVE));
					return;
				}
				// Closes directly only when nothing changed; otherwise confirmCallBack closes on a
				// Yes answer.
				getView().close();
				break;
			case AUTOGENERATE:
			case AUTOGENERATE_ICON:
			case AUTOGENERATE_LABEL:
				Map<String, Object> map = new HashMap<>();
				String content = getCode();
				// Blank editor content stops here, before any AI call.
				if (StringUtils.isBlank(content)) {
					getView().showTipNotification(
							ResManager.loadKDString("脚本为空，请先编写代码。", "KingScriptPlugin_2", BOS_DEVPORTAL_PLUGIN));
					return;
				}
				String bizPageId = (String) this.getView().getFormShowParameter().getCustomParam("bizPageId");
				// The same text goes under both content and code keys for the naming service.
				map.put("content", content);
				map.put("code", content);
				map.put("bizPageId", bizPageId);
				map.put("page_id", getView().getPageId());
				map.put("modelType", getModelType());
				autoGenerate(ACTION_SCRIPT_CODE_NAMING, map);
				break;
			case EXPORT:
			case EXPORTICON:
				// Export needs a saved record id, which exists only after loadScript or a save.
				String scriptId = getPageCache().get(ID);
				if (StringUtils.isBlank(scriptId)) {
					getView().showTipNotification(
							ResManager.loadKDString("请先保存脚本内容。", "KingScriptPlugin_3", BOS_DEVPORTAL_PLUGIN));
					return;
				}
				DevportalUtil.exportScriptCallBack(scriptId, getView());
				break;
			case GUIDE:
			case GUIDE_LABEL:
				getView().openUrl("https://guide.example/article/474603833033832192");
				break;
		}

	}

	/**
	 * When a script id exists, the parent gets a result even if the form closes without OK: edit
	 * status returns the caller's plugin map with the stored description, and otherwise a new
	 * plugin entry with Enabled false.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String scriptId = getPageCache().get(ID);
		String status = getPageCache().get("viewStatus");
		if (StringUtils.isNotBlank(scriptId)) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			String bizAppId = (String) parameter.getCustomParam(KEY_BIZAPPID);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT);
			String description = dynamicObject.getString(DESCRIPTION);
			// An edit-status page that was opened without a plugin map returns nothing to the
			// parent.
			if ("edit".equals(status)) {
				Object plugin = parameter.getCustomParam("plugin");
				if (plugin != null) {
					Map<String, Object> pluginMap = (Map<String, Object>) plugin;
					pluginMap.put("Description", description);
					getView().returnDataToParent(plugin);
				}
			}
			else {
				String className = dynamicObject.getString(CLASSNAME);
				returnDataToParent(bizAppId, scriptId, className, description, Boolean.FALSE);
			}
		}
	}

	/**
	 * Assumes fieldKey names a FieldEdit control; the cast fails for any other control type.
	 */
	private void setFocus(String fieldKey) {
		FieldEdit fieldEdit = (FieldEdit) this.getControl(fieldKey);
		fieldEdit.setFocus(true);
	}

	/**
	 * Validates in order: non-blank number, non-blank name, number pattern, then form ISV
	 * ownership; the first failure focuses or notifies and returns false.
	 */
	private boolean check() {
		String scriptNumber = (String) getModel().getValue(SCRIPTNUMBER);
		// Values are trimmed for checking; they are written back to the model only in the same-ISV
		// branch below.
		if (scriptNumber != null) {
			scriptNumber = scriptNumber.trim();
		}
		String scriptName = (String) getModel().getValue(SCRIPTNAME);
		if (scriptName != null) {
			scriptName = scriptName.trim();
		}
		if (StringUtils.isBlank(scriptNumber)) {
			setFocus(SCRIPTNUMBER);
			getView().showTipNotification(
					ResManager.loadKDString("脚本插件编码不能为空。", "KingScriptPlugin_4", BOS_DEVPORTAL_PLUGIN));
			return false;
		}
		if (StringUtils.isBlank(scriptName)) {
			setFocus(SCRIPTNAME);
			getView().showTipNotification(
					ResManager.loadKDString("脚本插件名称不能为空。", "KingScriptPlugin_5", BOS_DEVPORTAL_PLUGIN));
			return false;
		}
		// Example: "my_plugin1" passes, while "my-plugin" or "脚本1" fail because only ASCII
		// letters, digits and underscore are allowed.
		String regex = "[a-z0-9A-Z_]+";

		if (!Pattern.matches(regex, scriptNumber)) {
			getView().showTipNotification(
					ResManager.loadKDString("脚本编码只能以字母、数字和下划线组成。", "KingScriptPlugin_6", BOS_DEVPORTAL_PLUGIN));
			return false;
		}

		QFilter qName = new QFilter(TXT_SCRIPTNAME, "=", scriptName);
		QFilter qNumber = new QFilter(TXT_SCRIPTNUMBER, "=", scriptNumber);
		String scriptId = getPageCache().get(ID);
		if (StringUtils.isNotBlank(scriptId)) {
			QFilter qID = new QFilter(ID, "not in", new Object[] { scriptId });
			qName.and(qID);
			qNumber.and(qID);
		}
		// Without a target form (no bizpagenumber or no matching form meta), the ISV check is
		// skipped and the script is accepted.
		DynamicObject form = getForm();
		if (form == null) {
			return true;
		}
		String formIsv = form == null ? "" : form.getString("isv");
		String curIsv = ISVService.getISVInfo().getId();

		// A form without an ISV is accepted outright when the current ISV id is exactly "kingdee".
		if (StringUtils.isBlank(formIsv) && curIsv.equals("kingdee")) { //表单无ISV,使用金蝶的账号直接通过
			return true;
		}

		// The ISV comparison ignores case, so "ABC" and "abc" match.
		if (!StringUtils.isBlank(curIsv) && curIsv.equalsIgnoreCase(formIsv)) { //与表单的ISV相同
			getModel().setValue(SCRIPTNUMBER, scriptNumber);
			getModel().setValue(SCRIPTNAME, scriptName);
			return true;
		}

		getView().showTipNotification(
				ResManager.loadKDString("没有本开发商的表单的编辑权限。", "KingScriptPlugin_7", BOS_DEVPORTAL_PLUGIN));
		return false;
	}

	/**
	 * Inserts through addNew when the page has no id yet and otherwise updates, then resets the
	 * change baseline, publishes a script version, and on close returns the result and closes.
	 */
	private void save(boolean close) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizAppId = (String) parameter.getCustomParam(KEY_BIZAPPID);
		String description = (String) getModel().getValue(DESCRIPTION);
		String scriptId = getPageCache().get(ID);
		DynamicObject obj = null;
		// addNew returns null after it has already shown why, such as no business app or a
		// duplicate class path, so nothing else happens.
		if (StringUtils.isBlank(scriptId)) {
			obj = addNew();
			if (obj == null) {
				return;
			}
			scriptId = obj == null ? "" : obj.getString(ID);
			getPageCache().put(ID, scriptId);
		}
		else {
			obj = update(scriptId);
		}
		// Refreshing the cached text makes the exit check see no unsaved edits until the user
		// types again.
		getPageCache().put(CODE, getCode());
		getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "KingScriptPlugin_8", BOS_DEVPORTAL_PLUGIN));
		String className = obj == null ? "" : obj.getString(CLASSNAME);
		String id = obj == null ? "" : obj.getString(ID);
		getPageCache().put(ID, id);
		getModel().setDataChanged(false);
		if (StringUtils.isNotBlank(className)) {
			Date modifyDate = obj == null ? null : obj.getDate("modifydate");
			// The version is the record's modifydate in milliseconds, or the current time when
			// there is none; the format-then-parse round trip keeps millisecond precision.
			long version = System.currentTimeMillis();
			if (modifyDate != null) {
				try {
					synchronized (dateFormat) {
						version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
					}
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			}
			// Only records with a class name get a version, keyed by that class name.
			ScriptVersionManager.setVersion(className, String.valueOf(version), null);
		}
		if (!close) {
			return;
		}

		// Setting edit status before close stops beforeClosed from sending a second, disabled
		// plugin entry after the enabled one below.
		getPageCache().put("viewStatus", "edit");
		returnDataToParent(bizAppId, id, className, description, Boolean.TRUE);
		getView().close();
	}

	/**
	 * Builds the plugin map the calling form expects, with a fixed Type of 4, and passes through
	 * the caller's row key so the parent can match the row.
	 */
	private void returnDataToParent(String bizAppId, String id, String className, String description, Boolean enable) {
		Map<String, Object> plugin = new HashMap<>();
		plugin.put("Description", description);
		plugin.put("ClassName", className);
		plugin.put(PLUGIN_FPK_NAME, id);
		plugin.put("BizAppId", bizAppId);
		plugin.put("Enabled", enable);
		plugin.put("Type", 4);
		//返回行号
		Object rowKey = getView().getFormShowParameter().getCustomParam(ROW_KEY_NAME);
		// Accepts the row key under either "RowKey" or "rowKey", in that order.
		if (rowKey == null) {
			rowKey = getView().getFormShowParameter().getCustomParam("rowKey");
		}
		plugin.put(ROW_KEY_NAME, rowKey);
		getView().returnDataToParent(plugin);
	}

	/**
	 * Overwrites number, name, description and text on the stored record and stamps modifier and
	 * modifydate; class name and module are not recomputed, so the script path stays as first
	 * created.
	 */
	private DynamicObject update(String scriptId) {
		String scriptNumber = (String) getModel().getValue(SCRIPTNUMBER);
		String scriptName = (String) getModel().getValue(SCRIPTNAME);
		String description = (String) getModel().getValue(DESCRIPTION);
		String content = getCode();
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT);
		dynamicObject.set(TXT_SCRIPTNUMBER, scriptNumber);
		dynamicObject.set(TXT_SCRIPTNAME, scriptName);
		dynamicObject.set(DESCRIPTION, description);
		// The script text lives in the tag column; the scriptcontent column is set to a single
		// space on both update and insert.
		dynamicObject.set(TXT_SCRIPTCONTENT_TAG, content);// 文本备份
		dynamicObject.set(TXT_SCRIPTCONTENT, " ");
		dynamicObject.set(ENGINETYPE, "1");
		dynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		// The format-then-Timestamp.valueOf step drops sub-second precision from the modify time.
		dynamicObject.set("modifydate", Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
		// The ISV is filled in only when the record has none, so an existing owner is kept.
		String isv = dynamicObject.getString("isv");
		if (StringUtils.isBlank(isv)) {
			isv = ISVService.getISVInfo().getId();
			dynamicObject.set("isv", isv);
		}
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		return dynamicObject;
	}

	/**
	 * Creates a new script record whose class path is derived from the business app, its cloud and
	 * the script number; returns null without saving when the app is unknown or the path is taken.
	 */
	private DynamicObject addNew() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String formNumber = (String) parameter.getCustomParam("bizpagenumber");
		DynamicObject form = getForm();
		String formId = form == null ? "" : form.getPkValue().toString();
		String bizAppId = (String) parameter.getCustomParam(KEY_BIZAPPID);

		// The business app comes from the caller's parameter first, then from the target form's
		// metadata.
		if (StringUtils.isBlank(bizAppId) && form != null) {
			bizAppId = form.getString("bizappid");
		}
		if (StringUtils.isBlank(bizAppId)) {
			return null;
		}

		// The model type, used here only to choose the script type, also falls back to the form's
		// modeltype.
		String modelType = (String) parameter.getCustomParam("modelType");
		if (StringUtils.isBlank(modelType) && form != null) {
			modelType = form.getString("modeltype");
		}

		String scriptNumber = (String) getModel().getValue(SCRIPTNUMBER);
		String scriptName = (String) getModel().getValue(SCRIPTNAME);
		String description = (String) getModel().getValue(DESCRIPTION);
		String content = getCode();

		String id = Uuid8.generateShortUuid();
		// No form id gives an empty business unit.
		String bizUnitId = getBizunit(formId);
		String className = getClassName(bizAppId, scriptNumber, "/");
		String scriptType = getScriptType(modelType);

		// 获取模块名字
		String module = getModule(bizAppId);
		// Example: module "@cosmic/fi-abc" and class "demo/myplugin" give
		// "@cosmic/fi-abc/demo/myplugin.ts".
		className = module + "/" + className + suffix;

		QFilter qClassName = new QFilter(CLASSNAME, "=", className);
		QFilter[] filters = new QFilter[] { qClassName };
		// A class path that already exists in any script record blocks the insert, so two scripts
		// cannot share a path.
		if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, filters)) {
			setFocus(SCRIPTNUMBER);
			getView().showTipNotification(String.format(
					ResManager.loadKDString("脚本路径%s已存在。", "KingScriptPlugin_9", BOS_DEVPORTAL_PLUGIN),
					className));
			return null;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(IDE_PLUGINSCRIPT);
		dynamicObject.set(ENGINETYPE, "1");
		dynamicObject.set(ID, id);
		dynamicObject.set(TXT_SCRIPTNAME, scriptName);
		dynamicObject.set(TXT_SCRIPTNUMBER, scriptNumber);
		dynamicObject.set(DESCRIPTION, description);
		dynamicObject.set(CLASSNAME, className);
		dynamicObject.set(SCRIPTMODULE, module);
		dynamicObject.set("cbox_script_type", scriptType);
		dynamicObject.set(KEY_BIZUNITID, bizUnitId);
		dynamicObject.set(KEY_BIZAPPID, bizAppId);
		dynamicObject.set(TXT_SCRIPTCONTENT_TAG, content);
		dynamicObject.set(TXT_SCRIPTCONTENT, " ");
		dynamicObject.set("creater", Long.valueOf(RequestContext.get().getUserId()));
		dynamicObject.set("createdate", Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
		dynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		dynamicObject.set("modifydate", Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
		String isv = dynamicObject.getString("isv");
		if (StringUtils.isBlank(isv)) {
			isv = ISVService.getISVInfo().getId();
			dynamicObject.set("isv", isv);
		}
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		return dynamicObject;
	}

	/**
	 * Loads the form meta named by bizpagenumber and returns the first match, or null when the
	 * number is blank or nothing matches.
	 */
	private DynamicObject getForm() {
		String number = (String) this.getView().getFormShowParameter().getCustomParam("bizpagenumber");
		if (StringUtils.isBlank(number)) {
			return null;
		}
		QFilter[] qFilters = new QFilter[] { new QFilter("number", "=", number) };
		DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id,number,isv,bizappid,modeltype",
				qFilters);
		return forms != null && forms.length > 0 ? forms[0] : null;
	}

	//根据表单ID查询关联的业务单元
	private String getBizunit(String formId) {
		// Looks up the business unit linked to the form in bos_devportal_unitrelform; a blank form
		// id gives "".
		if (StringUtils.isBlank(formId)) {
			return "";
		} else {
			QFilter qFormId = new QFilter("form", "=", formId);
			DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform",
					"bizunit,bizapp",
					new QFilter[] { qFormId });
			return pageRelInfo.getString("bizunit");
		}

	}

	//根据开发商添加脚本插件时，脚本插件路径要添加开发商标识
	private String getModule(String bizAppId) {
		// Builds "@" + prefix + "/" + cloud number, adds "-" + ISV id for ISVs not in kingdeeList,
		// and lowercases the result.
		if (StringUtils.isBlank(bizAppId)) {
			return "";
		}
		// 获取产品线 Id
		AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String bizCloudId = appInfo.getBizCloudID();
		// 根据产品线 Id ，查询产品线编码
		String bizCloudNumber = (String) BusinessDataServiceHelper
				.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "number").get("number");
		String isv = ISVService.getISVInfo().getId();

		// Example: with the default prefix, cloud number "FI" and ISV "abc" the result is
		// "@cosmic/fi-abc"; for ISV "xkkd" it is "@cosmic/fi".
		String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
		String module = "@" + productPrefix + "/" + bizCloudNumber;
		if(!kingdeeList.contains(isv)) {
			module = module + "-" + isv;
		}
		return module.toLowerCase();

	}

	/**
	 * Joins the app number and script number with the separator and lowercases them, e.g. "Demo"
	 * and "MyPlugin" with "/" give "demo/myplugin".
	 */
	private String getClassName(String bizAppId, String scriptNumber, String separator) {
		AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String bizAppNumber = appInfo.getNumber();// 业务应用标识
		ISVService.getISVInfo().getId();
		String className = bizAppNumber + separator + scriptNumber;
		return className.toLowerCase();
	}

	/**
	 * When the control reports no text, the cached copy from setCode or the last save is used
	 * instead.
	 */
	private String getCode() {
		KingScriptEdit codeEdit = (KingScriptEdit) this.getControl(CODE);
		String content = codeEdit.getText();
		if (content == null) {
			content = getPageCache().get(CODE);
		}
		return content;
	}

	/**
	 * Keeps the control and the page cache in step; the cache copy is the baseline for detecting
	 * unsaved edits.
	 */
	private void setCode(String content) {
		KingScriptEdit codeEdit = (KingScriptEdit) this.getControl(CODE);
		codeEdit.setText(content);
		getPageCache().put(CODE, content);
	}

	/**
	 * Maps the model type to the stored script-type code; the operate filter wins over everything,
	 * and blank or unknown model types give "6".
	 */
	private String getScriptType(String modelType) {
		String scriptTypeFilter = (String) getView().getFormShowParameter().getCustomParams().get("scripttypefilter");
		// Example: scripttypefilter "operate" gives "4" whatever the model type is.
		if ("operate".equals(scriptTypeFilter)) {
			return "4";
		}

		if (StringUtils.isBlank(modelType)) {
			return "6";
		}

		String type = "6";
		switch (modelType) {
			case "BillFormModel":
			case "BaseFormModel":
				// Bill and base-data models use the sub-designer: list designers give "3", and all
				// others give "2".
				type = getBillScriptType();
				break;
			case "DynamicFormModel":
			case "MobileFormModel":
				type = "1";
				break;
			case "MobileBillFormModel":
				type = "2";
				break;
			case "MobileListModel":
				type = "3";
				break;
		}
		return type;
	}

	private String getBillScriptType() {
		PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
		String designerName = propertyEditHelper.getSubDesignerName(this.getView());
		String type = "2";
		if (StringUtils.isNotBlank(designerName)) {
			switch (designerName) {
				case "ListMeta":
				case "MobListMeta":
					type = "3";
					break;
				case "MobMeta":
					type = "2";
					break;
			}
		}
		return type;
	}

	/**
	 * Picks the template record id from the operate filter or the caller's model type; a blank or
	 * unknown model type gives "", so no template is loaded.
	 */
	private String getTemplateId() {
		String modelType = (String) getView().getFormShowParameter().getCustomParam("modelType");
		String scriptTypeFilter = (String) getView().getFormShowParameter().getCustomParams().get("scripttypefilter");
		String id = "";
		if ("operate".equals(scriptTypeFilter)) {
			id = OPERATIONTS;
			return id;
		}
		if (StringUtils.isBlank(modelType)) {
			return "";
		}

		switch (modelType) {
			case "BillFormModel":
			case "BaseFormModel":
			case "MobileBillFormModel":
				id = getBillTemplate(modelType);
				break;
			case "DynamicFormModel":
				id = FORMTS;
				break;
			case "MobileFormModel":
				id = MOBILE_FORM;
				break;
			case "MobileListModel":
				id = MOBILE_BILL_LIST;
				break;
		}
		return id;
	}

	/**
	 * Starts from the bill template; a sub-designer name decides first, and the mobile bill model
	 * is used only when no designer name is present.
	 */
	private String getBillTemplate(String modelType) {
		String id = BILLTS;
		PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
		String designerName = propertyEditHelper.getSubDesignerName(this.getView());
		if (StringUtils.isNotBlank(designerName)) {
			switch (designerName) {
				case "ListMeta":
					id = LISTTS;
					break;
				case "MobMeta":
					id = MOBILE_BILL;
					break;
				case "MobListMeta":
					id = MOBILE_BILL_LIST;
					break;
			}
		} else if ("MobileBillFormModel".equals(modelType)) {
			id = MOBILE_BILL;
		}
		return id;
	}

	/**
	 * Calls the AI service synchronously; a non-blank message or missing data stops here with a
	 * notice.
	 */
	private void autoGenerate(String key, Map<String, Object> param) {
		Map<String, Object> result = GPTScriptServiceImpl.invokeAiService(key, param);
		String message = (String) result.get("message");
		if (StringUtils.isNotBlank(message)) {
			getView().showTipNotification(message);
			return;
		}
		Map<String, Object> data = (Map<String, Object>) result.get("data");
		if (data == null) {
			this.getView().showMessage(ResManager.loadKDString("生成的数据格式不对", "KingScriptPlugin_10", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		String value = (String) data.get("llmValue");

		// For naming, llmValue must be a JSON object with number, name and desc; a parse failure
		// shows a format message and is logged.
		if (ACTION_SCRIPT_CODE_NAMING.equals(key)) {
			JSONParser parser = new JSONParser();
			try {
				JSONObject jsonObject = (JSONObject) parser.parse(value);
				Map<String, String> map = jsonObject;
				// The three fields are set inside beginInit/endInit, and updateView then pushes
				// them to the client.
				getModel().beginInit();
				// The suggested number is cleaned so that it can match the pattern check runs on
				// save.
				String scriptNumber = formatScriptNumber(map.get("number"));
				getModel().setValue(SCRIPTNUMBER, scriptNumber);
				getModel().setValue(SCRIPTNAME, map.get("name"));
				getModel().setValue(DESCRIPTION, map.get("desc"));
				getModel().endInit();
				getView().updateView();
			} catch (org.json.simple.parser.ParseException ex) {
				this.getView().showMessage(
						ResManager.loadKDString("生成的数据格式不对", "KingScriptPlugin_10", BOS_DEVPORTAL_PLUGIN));
				LogPrintUtil.printExceptionMessage(ex, key + " error");
			}
		} else {
			// Any other action's generated text is forwarded to the editor as-is.
			sendEditorGptData(key, value);
		}
	}

	/**
	 * Replaces every character that is neither underscore nor a letter or digit with an
	 * underscore, so "my-script 1" becomes "my_script_1"; null gives "".
	 */
	private String formatScriptNumber(String number) {
		if (number == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(number.length());
		int n = number.length();
		for (int i = 0; i < n; i++) {
			char ch = number.charAt(i);
			// Character.isLetterOrDigit also accepts non-ASCII letters and digits, so those are
			// kept.
			if (ch != '_' && (!Character.isLetterOrDigit(ch))) {
				ch = '_';
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Resolves the model type from the caller's parameter, then from the form meta, and otherwise
	 * defaults to "BillFormModel" with a warning.
	 */
	private String getModelType() {
		String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
		if (StringUtils.isBlank(modelType)) {
			DynamicObject form = getForm();
			if (form != null) {
				modelType = form.getString("modeltype");
			} else {
				modelType = "BillFormModel";
				logger.warn(String.format("formId:%s对应的表单不存在可能被删除,modelType默认使用单据模型",
						this.getView().getFormShowParameter().getCustomParam("bizpagenumber")));
			}
		}
		return modelType;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String actionId = messageBoxClosedEvent.getCallBackId();
		// Only a Yes on the unsaved-changes prompt closes the form; No leaves the editor open with
		// its edits.
		if (CONFIRM_CALL_BACK_EDITOR_SAVE.equals(actionId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			getView().close();
		}
	}


	/**
	 * 格式化GPT生成的精简字段模型信息，无法解析时尝试截取首个"{"到最后一个"}"之间的内容。
	 */
	private String formatFieldDesc(String value) {
		// Text that already parses as a JSON map is returned unchanged.
		try {
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
			return value;
		} catch (Exception e) {
			logger.info(String.format("json解析失败。%s", value));
			// Text with no "{" or no "}" cannot be trimmed and gives "".
			if (value.indexOf("{") != -1 && value.indexOf("}") != -1) {
				logger.info("，GPT生成字段模型描述可能有误，尝试去除多余字符进行格式化.");
			} else {
				return "";
			}
			// Keeps the text from the first "{" through the last "}", e.g. "Here: {\"a\":1} ok"
			// becomes "{\"a\":1}", and returns it only if that parses.
			value = value.substring(value.indexOf("{"), value.lastIndexOf("}") + 1);
			try {
				Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
				return value;
			} catch (Exception e1) {
				logger.info(String.format("GPT生成字段模型描述尝试去除多余字符格式化后失败。%s", value));
			}
			return "";
		}
	}
}
