<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Build Butler settings; model: config (DaltaVelConfig), saved --%>
<h2>Build Butler</h2>
${saved ? '<p>Saved</p>' : ''}
<form method="post" action="${pageContext.request.contextPath}/admin/daltaVelConfig.html">
    <p><label>Server URL <input type="text" name="serverUrl" size="60" value="${config.serverUrl}"></label></p>
    <p><label>API key <input type="password" name="apiKey" size="40" value=""></label>
        current: ${config.apiKeyPrefix()} (leave empty to keep it)</p>
    <p><label><input type="checkbox" name="enabled" value="true" ${config.enabled ? 'checked' : ''}> Enabled</label></p>
    <p><input type="submit" value="Save"></p>
</form>
