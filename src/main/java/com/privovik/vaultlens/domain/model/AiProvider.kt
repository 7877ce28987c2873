package com.privovik.vaultlens.domain.model

/**
 * defaultBaseUrl has no trailing slash; callers append the endpoint path.
 */
enum class AiProvider(val displayName: String, val defaultModel: String, val defaultBaseUrl: String) {
    GEMINI("Google Gemini", "gemini-3.8-flash", "https://generativelanguage.googleapis.com"),
    OPENAI("OpenAI", "gpt-4o-mini", "https://api.openai.com/v1"),
    ANTHROPIC("Anthropic Claude", "claude-sonnet-4-5", "https://api.anthropic.com/v1"),
    OPENROUTER("OpenRouter", "openrouter/auto", "https://openrouter.ai/api/v1"),
    LOCAL_OLLAMA("Local (Ollama)", "llava", "http://localhost:11434"),
}
